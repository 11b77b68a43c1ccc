/*
 * Wraps the family-creation callback so that the create-family dialog is hidden once the callback
 * returns.
 */
package com.lorriRix.ui

import androidx.compose.runtime.MutableState

internal class CreateNewFamilyAction(
    private val onCreateNewFamily: suspend (String, String, String, String) -> Unit,
    private val showCreateFamilyDialog: MutableState<Boolean>
) : suspend (String, String, String, String) -> Unit {
    override suspend fun invoke(householdName: String, parentName: String, parentGuardianTwoName: String, parentPin: String) {
        onCreateNewFamily(householdName, parentName, parentGuardianTwoName, parentPin)
        // This runs only after the suspend call completes, so if that call throws, the dialog
        // stays open.
        showCreateFamilyDialog.value = false
    }
}
