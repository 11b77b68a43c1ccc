package com.lorriRix.ui

import com.lorriRix.data.FamilyGuardRepository
import com.lorriRix.model.ParentDeviceAction

/**
 * Callback for `{ deviceId, action -> repository.requestParentDeviceAction(deviceId, action) }`.
 *
 * Constructor parameters hold the captured state.
 */
internal class ParentDeviceActionRequest(
    private val repository: FamilyGuardRepository
) : (String, ParentDeviceAction) -> Unit {
    /**
     * Both values go straight to the repository; this class holds no other state.
     */
    override fun invoke(deviceId: String, action: ParentDeviceAction) {
        repository.requestParentDeviceAction(deviceId, action)
    }
}
