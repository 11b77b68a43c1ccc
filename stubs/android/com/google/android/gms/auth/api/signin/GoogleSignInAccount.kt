// Stand-in for Google Sign-In's account (play-services-auth): the email typed on the stand-in's account screen.
package com.google.android.gms.auth.api.signin

class GoogleSignInAccount internal constructor(
    val email: String?,
    val displayName: String?,
    val idToken: String?,
)
