package com.lorriRix.ui

import com.lorriRix.data.FamilyGuardRepository
import com.lorriRix.model.ParentDeviceAction

private class AltaniaAppRequestParentDeviceAction3(
    private val receiver: FamilyGuardRepository
) : Function2<String, ParentDeviceAction, Unit> {
    /**
     * Non-suspending, so it returns Unit and the caller gets no outcome back.
     */
    override operator fun invoke(p1: String, p2: ParentDeviceAction) {
        receiver.requestParentDeviceAction(p1, p2)
    }
}
