/*
 * Adapts the repository's parent device-action request to a plain two-argument function value. Its
 * only state is the repository it forwards to.
 */
package com.lorriRix.ui

import com.lorriRix.data.FamilyGuardRepository
import com.lorriRix.model.ParentDeviceAction

private class RequestParentDeviceActionRef(
    private val receiver: FamilyGuardRepository
) : Function2<String, ParentDeviceAction, Unit> {
    /**
     * Non-suspending, so it returns Unit and the caller gets no outcome back.
     */
    override operator fun invoke(deviceId: String, action: ParentDeviceAction) {
        receiver.requestParentDeviceAction(deviceId, action)
    }
}
