/*
 * Signs the current Google account out, clears the stored email and Google control, then
 * relaunches Google sign-in for the intro screen. If sign-out throws, it records an error, clears
 * the busy flag and stops there.
 */
package com.lorriRix.ui

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

import com.altania.auth.AltaniaGoogleAuth

suspend fun setupFlowScreenIntroSignOut(
    onSetGoogleControl: (String, Boolean) -> Unit,
    introGoogleSignInLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    introSignInBusy: MutableState<Boolean>,
    introSignInError: MutableState<String>,
    introSignedInEmail: MutableState<String>
) {
    runCatching {
        AltaniaGoogleAuth.signOut(context)
    }.onFailure { error ->
        introSignInBusy.value = false
        introSignInError.value = error.message?.takeIf(String::isNotBlank) ?: "Altania could not switch Google accounts."
        // Returns from the whole function because onFailure is inline, so the sign-in launcher is
        // never started after a failed sign-out.
        return
    }
    introSignedInEmail.value = ""
    onSetGoogleControl("", false)
    introSignInBusy.value = false
    introGoogleSignInLauncher.launch(AltaniaGoogleAuth.buildSignInIntent(context))
}
