// Stand-in for Firebase Auth (firebase-auth, not served here): signs in with the Google Sign-In stand-in's ID token
// and keeps the signed-in user in memory.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Base64
import org.json.JSONObject

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    /** The token's payload must carry an email; the user keeps the token as its own ID token. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        // Decoded locally, without the signature check that Firebase Auth's servers make.
        val payload = runCatching {
            JSONObject(String(Base64.getUrlDecoder().decode(credential.idToken.split('.')[1]), Charsets.UTF_8))
        }.getOrNull()
        val email = payload?.optString("email").orEmpty().trim()
        if ('@' !in email) {
            return Tasks.forException(IllegalArgumentException("The sign-in token carries no email."))
        }
        val user = FirebaseUser(
            uid = email.lowercase().replace(Regex("[^a-z0-9]+"), "-"),
            email = email,
            displayName = payload?.optString("name").orEmpty(),
            idToken = credential.idToken,
        )
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
