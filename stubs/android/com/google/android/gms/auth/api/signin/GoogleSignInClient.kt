// Stand-in for Google Sign-In's client (play-services-auth): its intent opens the stand-in's own account screen.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Lacks the real client's silentSignIn and revokeAccess.
 */
class GoogleSignInClient internal constructor(private val context: Context) {
    val signInIntent: Intent
        get() = Intent(context, StandInSignInActivity::class.java)

    /** The stand-in keeps no Google session, so there is nothing to end. */
    fun signOut(): Task<Void?> = Tasks.forResult(null)
}
