package com.lorriRix.ui

import com.lorriRix.data.FamilyGuardRepository
import com.lorriRix.model.ParentDeviceAction

/**
 * Callback for `{ familyId, action -> repository.requestParentDeviceAction(familyId, action) }`.
 *
 * Constructor parameters hold the captured state.
 */
internal class ParentDeviceActionRequest(
    private val repository: FamilyGuardRepository
) : (String, ParentDeviceAction) -> Unit {
    /**
     * Both values go straight to the repository; this class holds no other state.
     */
    override fun invoke(familyId: String, action: ParentDeviceAction) {
        repository.requestParentDeviceAction(familyId, action)
    }
}
