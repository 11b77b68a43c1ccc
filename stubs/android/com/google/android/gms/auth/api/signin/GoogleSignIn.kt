// Stand-in for Google Sign-In (play-services-auth), which cannot sign in without Google Play services.
// The sign-in intent opens StandInSignInActivity, where a person types the email to sign in as.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Base64
import org.json.JSONObject

object GoogleSignIn {
    /**
     * options is ignored here; the real getClient builds its sign-in request from it.
     */
    fun getClient(context: Context, options: GoogleSignInOptions): GoogleSignInClient = GoogleSignInClient(context)

    /** An intent without an email (the account screen was left) fails as a cancelled sign-in. */
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(StandInSignInActivity.EXTRA_EMAIL)?.trim().orEmpty()
        if ('@' !in email) {
            return Tasks.forException(ApiException(Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)))
        }
        // The name is the email's local part, not the profile name Google returns.
        val displayName = email.substringBefore('@')
        return Tasks.forResult(GoogleSignInAccount(email, displayName, idToken(email, displayName)))
    }

    /** An unsigned token ("alg": "none") that carries the email; the backend stand-in reads it back. */
    private fun idToken(email: String, name: String): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        fun part(json: JSONObject) = encoder.encodeToString(json.toString().toByteArray(Charsets.UTF_8))
        val header = JSONObject().put("alg", "none").put("typ", "JWT")
        val payload = JSONObject().put("iss", "altania-stand-in").put("email", email).put("name", name)
        return part(header) + "." + part(payload) + "."
    }
}
