/*
 * Signs out of Google and resets the managed-family setup form to a blank state with one fresh
 * child draft. A sign-out failure only records an error, and the reset still runs; the loading
 * flag is set at the start and cleared at the end.
 */
package com.lorriRix.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.lorriRix.model.AgeBand
import com.lorriRix.model.SetupChildDraft
import com.altania.auth.ManagedBootstrapPayload
import com.altania.auth.AltaniaGoogleAuth

import java.util.UUID

suspend fun setupFlowScreenManagedSignOut(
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
    managedChildren: MutableState<List<SetupChildDraft>>,
    introSignedInEmail: MutableState<String>
) {
    managedBootstrapLoading.value = true
    // Clears any earlier error so that only this attempt's failure is shown.
    managedBootstrapError.value = ""
    runCatching {
        AltaniaGoogleAuth.signOut(context)
    }.onFailure { error ->
        managedBootstrapError.value = error.message?.takeIf(String::isNotBlank) ?: "Altania could not switch Google accounts."
    }
    // The setup form is reset whether or not the sign-out succeeded.
    managedBootstrap.value = null
    selectedManagedFamilyId.value = ""
    appliedManagedFamilyId.value = ""
    householdName.value = ""
    parentName.value = ""
    parentGuardianTwoName.value = ""
    parentPin.value = ""
    // A random UUID gives the new draft a unique id, so the form restarts with one selected
    // KIDS-band child.
    managedChildren.value = listOf(
        SetupChildDraft(id = java.util.UUID.randomUUID().toString(), ageBand = AgeBand.KIDS, selected = true)
    )
    introSignedInEmail.value = ""
    // Passes an empty account and false, as the intro sign-out does.
    onSetGoogleControl("", false)
    managedBootstrapLoading.value = false
}
