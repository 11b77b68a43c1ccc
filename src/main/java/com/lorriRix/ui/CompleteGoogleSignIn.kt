/*
 * Finishes a Google sign-in from an activity result, then passes a fresh ID token and the trimmed
 * account email to the sync callback, and reports the outcome through shared Compose states.
 */
package com.lorriRix.ui

import android.content.Context
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.altania.auth.AltaniaGoogleAuth

internal suspend fun completeGoogleSignIn(
    context: Context,
    result: ActivityResult,
    onSyncParentServerState: suspend (String, String) -> Unit,
    connectedEmail: MutableState<String>,
    feedback: MutableState<String>,
    feedbackIsError: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    try {
        val user = AltaniaGoogleAuth.completeSignInFromIntent(
            context,
            result.data,
            result.resultCode
        )
        val email = user.email.trim()
        if (email.isBlank()) throw IllegalStateException("Google sign-in did not return a usable email.")
        val idToken = AltaniaGoogleAuth.currentIdToken(true)
        onSyncParentServerState(idToken, email)
        // The email is set only after the sync returns, so a failed sync leaves it unchanged.
        connectedEmail.value = email
        feedback.value = "Parent phone synced. The website should detect this account and family in a few seconds."
        feedbackIsError.value = false
    } catch (e: Exception) {
        // Every exception lands here, including the blank-email check; a blank message falls back
        // to the generic text.
        feedback.value = e.message?.takeIf { it.isNotBlank() } ?: "Google sign-in did not finish cleanly."
        feedbackIsError.value = true
    } finally {
        // Cleared on success and failure alike.
        busy.value = false
    }
}
