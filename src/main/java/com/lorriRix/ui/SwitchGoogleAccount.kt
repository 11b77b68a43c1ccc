/*
 * Switches Google accounts by signing out, clearing the connected email and the Google control,
 * then launching the sign-in intent whose result goes to the launcher's owner.
 */
package com.lorriRix.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.altania.auth.AltaniaGoogleAuth

internal suspend fun switchGoogleAccount(
    onSetGoogleControl: (String, Boolean) -> Unit,
    googleSignInLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    busy: MutableState<Boolean>,
    feedback: MutableState<String>,
    feedbackIsError: MutableState<Boolean>,
    connectedEmail: MutableState<String>
) {
    // A failed sign-out ends busy, shows the error message or a fallback as error feedback, and
    // returns before any local state is cleared or sign-in is launched.
    runCatching {
        AltaniaGoogleAuth.signOut(context)
    }.onFailure { throwable ->
        busy.value = false
        feedback.value = throwable.message?.takeIf(String::isNotBlank) ?: "Altania could not switch Google accounts."
        feedbackIsError.value = true
        return
    }
    connectedEmail.value = ""
    onSetGoogleControl("", false)
    busy.value = false
    googleSignInLauncher.launch(AltaniaGoogleAuth.buildSignInIntent(context))
}
