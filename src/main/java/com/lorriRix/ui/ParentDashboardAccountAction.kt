package com.lorriRix.ui

import androidx.compose.runtime.MutableState

/**
 * Returns a callback without running it. The String and Boolean arguments are fixed when the
 * callback is built, while the MutableState arguments are read only when it runs.
 */
private fun parentDashboardAccountAction(
    parentDashboardFlow: Boolean,
    managedGoogleAccountName: String,
    managedGoogleAccountEmail: String,
    parentDashboardCreatingNewAccount: MutableState<Boolean>,
    parentDashboardSelectionStageName: MutableState<String>,
    parentDashboardTermsAccepted: MutableState<Boolean>,
    appliedManagedFamilyId: MutableState<String>,
    householdName: MutableState<String>,
    parentName: MutableState<String>,
    parentGuardianTwoName: MutableState<String>,
    parentPin: MutableState<String>
): () -> Unit = {
    createSeparateParentDashboardAccount(
        parentDashboardFlow = parentDashboardFlow,
        managedGoogleAccountName = managedGoogleAccountName,
        managedGoogleAccountEmail = managedGoogleAccountEmail,
        parentDashboardCreatingNewAccount = parentDashboardCreatingNewAccount,
        parentDashboardSelectionStageName = parentDashboardSelectionStageName,
        parentDashboardTermsAccepted = parentDashboardTermsAccepted,
        appliedManagedFamilyId = appliedManagedFamilyId,
        householdName = householdName,
        parentName = parentName,
        parentGuardianTwoName = parentGuardianTwoName,
        parentPin = parentPin
    )
}
