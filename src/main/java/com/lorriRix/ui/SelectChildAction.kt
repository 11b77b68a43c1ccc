package com.lorriRix.ui

import com.lorriRix.data.FamilyGuardRepository

/**
 * Callback for `{ deviceId -> repository.selectChild(deviceId) }`.
 *
 * Constructor parameters hold the captured state.
 */
internal class SelectChildAction(
    private val repository: FamilyGuardRepository
) : (String) -> Unit {
    /**
     * Forwards the device id as given, with no check made here.
     */
    override fun invoke(deviceId: String) {
        repository.selectChild(deviceId)
    }
}
