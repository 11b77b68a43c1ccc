/*
 * Builds a click action that switches the parent-dashboard setup to creating a new family, and
 * performs that reset on the shared form states. The action only captures its arguments, so the
 * states change only when it is invoked. The account name and email it uses are the values passed
 * when the lambda was built.
 */
package com.lorriRix.ui

import androidx.compose.runtime.MutableState

/**
 * Each call returns a new closure bound to these exact arguments and changes no state by itself.
 */
internal fun parentDashboardAccountAction(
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

/**
 * In the parent-dashboard setup, starts a new family of the signed-in Google account instead of joining
 * one of its families: the form opens on the create stage, empty but for the account's name as the first
 * guardian.
 */
internal fun createSeparateParentDashboardAccount(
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
    parentPin: MutableState<String>,
) {
    // Outside the parent-dashboard flow the call does nothing, and every state keeps its value.
    if (!parentDashboardFlow) return
    // Falls back to the email's text before '@', or to the whole email if it has no '@'. If both
    // are blank, the first guardian's name is set to empty.
    val accountName = managedGoogleAccountName.trim().ifBlank { managedGoogleAccountEmail.substringBefore('@').trim() }
    parentDashboardCreatingNewAccount.value = true
    // The stage is stored as the enum's name string, so readers of this state must look it up by
    // name.
    parentDashboardSelectionStageName.value = ParentDashboardSelectionStage.CREATE_FAMILY.name
    // Terms must be accepted again for the new family, and the cleared family id means no
    // previously applied family stays selected.
    parentDashboardTermsAccepted.value = false
    appliedManagedFamilyId.value = ""
    householdName.value = ""
    parentName.value = accountName
    parentGuardianTwoName.value = ""
    parentPin.value = ""
}
