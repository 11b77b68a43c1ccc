/*
 * Finishes a Google sign-in on the intro screens from an activity result and writes the outcome
 * into Compose state. On success the trimmed email is stored, passed to onSetGoogleControl with
 * true, and the step moves to 2. Any exception instead becomes an error message, and the busy flag
 * is set back to false whichever way it ends.
 */
package com.lorriRix.ui

import android.content.Context
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.altania.auth.AltaniaGoogleAuth
import kotlinx.coroutines.CoroutineScope

internal class IntroGoogleSignInLauncher(
    private val context: Context,
    private val result: ActivityResult,
    private val onSetGoogleControl: (String, Boolean) -> Unit,
    private val introSignedInEmailState: MutableState<String>,
    private val stepState: MutableIntState,
    private val introSignInErrorState: MutableState<String>,
    private val introSignInBusyState: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val account = AltaniaGoogleAuth.completeSignInFromIntent(
                context = context,
                data = result.data,
                resultCode = result.resultCode,
            )
            val email = account.email.trim()
            // A blank email, such as "  " trimmed to empty, goes through the catch below like any
            // other failure.
            if (email.isBlank()) {
                throw IllegalStateException("Google sign-in did not return a usable email.")
            }
            introSignedInEmailState.value = email
            onSetGoogleControl(email, true)
            stepState.intValue = 2
        } catch (error: Exception) {
            // A null or blank exception message falls back to a fixed retry prompt.
            introSignInErrorState.value =
                error.message?.takeIf { it.isNotBlank() } ?: "Google sign-in did not finish cleanly. Try again."
        } finally {
            introSignInBusyState.value = false
        }
    }
}
