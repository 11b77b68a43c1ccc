/*
 * Wraps Google Sign-In and Firebase Authentication in suspend functions. The caller launches the
 * intent from buildSignInIntent, then passes the activity result to completeSignInFromIntent. That
 * call takes the Google ID token, exchanges it for a Firebase credential and returns the user's
 * email and display name. After sign-in, currentIdToken supplies Firebase tokens, and signOut
 * clears both sessions. Two private helpers turn Play Services Task callbacks into coroutine
 * results, and failures are rethrown as IllegalStateException with readable messages.
 */
package com.altania.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.lorriRix.R
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

object AltaniaGoogleAuth {
    private const val ID_TOKEN_TIMEOUT_MS = 60_000L

    /**
     * The getter calls FirebaseAuth.getInstance() on every access instead of keeping a field.
     */
    private val auth: FirebaseAuth
        get() = FirebaseAuth.getInstance()

    fun currentUser(): AltaniaGoogleUser? {
        // With no Firebase user this returns null; null email or name become empty strings.
        val user = auth.currentUser ?: return null
        return AltaniaGoogleUser(
            email = user.email.orEmpty().trim(),
            displayName = user.displayName.orEmpty().trim(),
        )
    }

    fun buildSignInIntent(context: Context): Intent = buildClient(context).signInIntent

    suspend fun completeSignInFromIntent(
        context: Context,
        data: Intent?,
        resultCode: Int? = null,
    ): AltaniaGoogleUser {
        // Without an intent, a non-OK result code (for example RESULT_CANCELED) counts as
        // cancellation, while a null or RESULT_OK code gets the generic message.
        if (data == null) {
            if (resultCode != null && resultCode != Activity.RESULT_OK) {
                error("Google sign-in was cancelled.")
            }
            error("Google sign-in did not return to Altania cleanly.")
        }

        return try {
            val account = GoogleSignIn
                .getSignedInAccountFromIntent(data)
                .awaitGoogleAccount()

            // A null token becomes an empty string, so require fails and the catch below passes
            // its message through the resolver's fallback branch.
            val idToken = account.idToken?.trim().orEmpty()
            require(idToken.isNotBlank()) { "Google sign-in did not return an ID token." }

            // Only the ID token is used; the access-token argument is null.
            val credential = GoogleAuthProvider.getCredential(idToken, null)
            val authResult = auth.signInWithCredential(credential).await()
            val user = authResult.user ?: error("Firebase did not return a signed-in user.")
            // Firebase profile values win, and a blank one falls back to the Google account's
            // value.
            AltaniaGoogleUser(
                email = user.email.orEmpty().ifBlank { account.email.orEmpty() }.trim(),
                displayName = user.displayName.orEmpty().ifBlank { account.displayName.orEmpty() }.trim(),
            )
        } catch (error: Exception) {
            // Every exception in the try block, including Firebase failures and the require check,
            // is rethrown as IllegalStateException carrying the resolved message.
            error(resolveSignInErrorMessage(error))
        }
    }

    suspend fun currentIdToken(forceRefresh: Boolean = false): String {
        val user = auth.currentUser ?: error("Sign in with Google first.")
        return try {
            // The 60-second limit is also written into the timeout message below, so change both
            // together.
            withTimeout(ID_TOKEN_TIMEOUT_MS) {
                val token = user.getIdToken(forceRefresh).await().token?.trim().orEmpty()
                check(token.isNotBlank()) { "Firebase did not return a usable ID token." }
                token
            }
        } catch (_: TimeoutCancellationException) {
            // Only the timeout is translated; other token failures propagate unchanged.
            error("Google account verification timed out after 60 seconds. Check the parent phone's connection and try again.")
        }
    }

    suspend fun signOut(context: Context) {
        // Firebase is signed out first, then the Google client's sign-out task is awaited.
        auth.signOut()
        buildClient(context).signOut().await()
    }

    private fun buildClient(context: Context): GoogleSignInClient {
        // requestIdToken with the web client ID makes account.idToken available for the Firebase
        // exchange, and requestEmail supplies the fallback email.
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestIdToken(context.getString(R.string.default_web_client_id))
            .build()
        return GoogleSignIn.getClient(context, options)
    }

    /**
     * The isActive checks stop a resume after the coroutine is cancelled, and a cancelled Task
     * cancels the waiting coroutine.
     */
    private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { continuation ->
        addOnSuccessListener { value -> if (continuation.isActive) continuation.resume(value) }
        addOnFailureListener { error -> if (continuation.isActive) continuation.resumeWithException(error) }
        addOnCanceledListener { if (continuation.isActive) continuation.cancel() }
    }

    private suspend fun Task<GoogleSignInAccount>.awaitGoogleAccount(): GoogleSignInAccount =
        suspendCancellableCoroutine { continuation ->
            addOnCompleteListener { task ->
                if (!continuation.isActive) return@addOnCompleteListener
                try {
                    // getResult with ApiException surfaces Google failures as ApiException, so
                    // resolveSignInErrorMessage can map their status codes.
                    val account = task.getResult(ApiException::class.java)
                    continuation.resume(account)
                } catch (error: Exception) {
                    continuation.resumeWithException(error)
                }
            }
        }

    /**
     * An unknown status code shows the code's name. Any other exception uses its trimmed message,
     * or a fallback when the message is blank.
     */
    private fun resolveSignInErrorMessage(error: Throwable): String = when (error) {
        is ApiException -> when (error.statusCode) {
            GoogleSignInStatusCodes.SIGN_IN_CANCELLED -> "Google sign-in was cancelled."
            GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS ->
                "Google sign-in is already in progress. Close the existing Google prompt and try again."
            GoogleSignInStatusCodes.NETWORK_ERROR ->
                "Google sign-in could not reach Google. Check the phone's internet connection and try again."
            GoogleSignInStatusCodes.SIGN_IN_FAILED ->
                "Google sign-in failed on this device. Check Google Play Services and try again."
            CommonStatusCodes.DEVELOPER_ERROR ->
                "Google sign-in is not configured for this Altania build yet. The app signing key was not registered in Firebase."
            else -> "Google sign-in failed (${GoogleSignInStatusCodes.getStatusCodeString(error.statusCode)})."
        }
        else -> error.message?.trim().orEmpty().ifBlank { "Google sign-in did not finish cleanly. Try again." }
    }
}
