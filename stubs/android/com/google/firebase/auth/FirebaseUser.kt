// Stand-in for Firebase Auth's user (firebase-auth): its ID token is the stand-in sign-in token, which the
// backend stand-in accepts.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(
    val uid: String,
    val email: String?,
    val displayName: String?,
    private val idToken: String,
) {
    val photoUrl: Uri? = null

    /**
     * forceRefresh is ignored and the same token always comes back, whereas Firebase Auth
     * refreshes it.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult(idToken))
}
