/*
 * Does the same sign-out and setup reset as the account switch without children, and also replaces
 * the child list with one fresh draft. Loading is set true at the start and false only at the end.
 * If sign-out throws, its message, or a default text when that is null or blank, is kept as the
 * error.
 */
package com.lorriRix.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lorriRix.model.AgeBand
import com.lorriRix.model.SetupChildDraft
import com.altania.auth.ManagedBootstrapPayload
import com.altania.auth.AltaniaGoogleAuth
import java.util.UUID

private suspend fun switchManagedGoogleAccountWithChild(
    onSetGoogleControl: (String, Boolean) -> Unit,
    managedBootstrapLoading: MutableState<Boolean>,
    managedBootstrapError: MutableState<String>,
    context: Context,
    managedBootstrap: MutableState<ManagedBootstrapPayload?>,
    selectedManagedFamilyId: MutableState<String>,
    appliedManagedFamilyId: MutableState<String>,
    householdName: MutableState<String>,
    parentName: MutableState<String>,
    parentGuardianTwoName: MutableState<String>,
    parentPin: MutableState<String>,
    managedChildren: MutableState<List<SetupChildDraft>>
) {
    managedBootstrapLoading.value = true
    managedBootstrapError.value = ""
    // A failure here does not stop the reset, so the states below are cleared even if the old
    // account stays signed in.
    runCatching {
        AltaniaGoogleAuth.signOut(context)
    }.onFailure { failure ->
        managedBootstrapError.value = failure.message?.takeIf { it.isNotBlank() } ?: "Altania could not switch Google accounts."
    }
    managedBootstrap.value = null
    selectedManagedFamilyId.value = ""
    appliedManagedFamilyId.value = ""
    householdName.value = ""
    parentName.value = ""
    parentGuardianTwoName.value = ""
    parentPin.value = ""
    // After this call the list holds exactly one draft: selected, in the KIDS age band, with a new
    // random UUID as its id.
    managedChildren.value = listOf(
        SetupChildDraft(
            id = UUID.randomUUID().toString(),
            ageBand = AgeBand.KIDS,
            selected = true
        )
    )
    onSetGoogleControl("", false)
    managedBootstrapLoading.value = false
}
