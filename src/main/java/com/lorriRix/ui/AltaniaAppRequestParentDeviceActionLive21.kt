package com.lorriRix.ui

import com.lorriRix.data.FamilyGuardRepository
import com.lorriRix.model.ParentDeviceAction
import com.lorriRix.model.ParentDeviceActionOutcome

internal class AltaniaAppRequestParentDeviceActionLive21(
    private val receiver: FamilyGuardRepository
) : suspend (String, ParentDeviceAction) -> ParentDeviceActionOutcome {
    /**
     * Suspends until the repository answers, then returns its outcome; both arguments pass through
     * unchanged.
     */
    override suspend operator fun invoke(p1: String, p2: ParentDeviceAction): ParentDeviceActionOutcome {
        return receiver.requestParentDeviceActionLive(p1, p2)
    }
}
