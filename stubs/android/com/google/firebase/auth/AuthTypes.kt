// Stand-ins for Firebase Auth's credential, sign-in result and token result (firebase-auth).
package com.google.firebase.auth

class AuthCredential internal constructor(internal val idToken: String)

class AuthResult internal constructor(val user: FirebaseUser?)

class GetTokenResult internal constructor(val token: String?)

object GoogleAuthProvider {
    /**
     * Drops accessToken and turns a null idToken into an empty one, unlike Firebase Auth, which
     * can sign in with either token.
     */
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken.orEmpty())
}
