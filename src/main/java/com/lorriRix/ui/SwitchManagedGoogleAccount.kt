/*
 * Signs the current Google account out and clears the managed-family setup state, so another
 * account can be signed in. The loading flag is raised for the duration, and the error is reset
 * before any work starts.
 */
package com.lorriRix.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.altania.auth.ManagedBootstrapPayload
import com.altania.auth.AltaniaGoogleAuth

private suspend fun switchManagedGoogleAccount(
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
    parentPin: MutableState<String>
) {
    managedBootstrapLoading.value = true
    managedBootstrapError.value = ""
    // A sign-out failure is only recorded as the error, using a default text when its message is
    // null or blank. The reset below runs either way.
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
    // Clears the Google control through the caller's callback with an empty value and false.
    onSetGoogleControl("", false)
    managedBootstrapLoading.value = false
}
