/*
 * Wraps the repository's live parent device-action request as a suspend function value from device
 * id and action to an outcome. Callers can pass this value around without holding the repository.
 */
package com.lorriRix.ui

import com.lorriRix.data.FamilyGuardRepository
import com.lorriRix.model.ParentDeviceAction
import com.lorriRix.model.ParentDeviceActionOutcome

internal class RequestParentDeviceActionLiveRef(
    private val receiver: FamilyGuardRepository
) : suspend (String, ParentDeviceAction) -> ParentDeviceActionOutcome {
    /**
     * Suspends until the repository answers, then returns its outcome; both arguments pass through
     * unchanged.
     */
    override suspend operator fun invoke(deviceId: String, action: ParentDeviceAction): ParentDeviceActionOutcome {
        return receiver.requestParentDeviceActionLive(deviceId, action)
    }
}
