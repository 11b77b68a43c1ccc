// Stand-in for Google Sign-In's options (play-services-auth). The stand-in always returns the email and an ID token.
package com.google.android.gms.auth.api.signin

class GoogleSignInOptions private constructor() {
    class Builder(options: GoogleSignInOptions) {
        fun requestEmail(): Builder = this

        /**
         * Ignores serverClientId, unlike the real builder.
         */
        fun requestIdToken(serverClientId: String): Builder = this

        fun build(): GoogleSignInOptions = GoogleSignInOptions()
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}
