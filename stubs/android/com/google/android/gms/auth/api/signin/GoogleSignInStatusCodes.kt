// Stand-in for Google Sign-In's status codes (play-services-auth).
package com.google.android.gms.auth.api.signin

import com.google.android.gms.common.api.CommonStatusCodes

object GoogleSignInStatusCodes {
    const val SIGN_IN_FAILED = 12500
    const val SIGN_IN_CANCELLED = 12501
    const val SIGN_IN_CURRENTLY_IN_PROGRESS = 12502
    const val NETWORK_ERROR = CommonStatusCodes.NETWORK_ERROR

    fun getStatusCodeString(statusCode: Int): String = when (statusCode) {
        SIGN_IN_FAILED -> "SIGN_IN_FAILED"
        SIGN_IN_CANCELLED -> "SIGN_IN_CANCELLED"
        SIGN_IN_CURRENTLY_IN_PROGRESS -> "SIGN_IN_CURRENTLY_IN_PROGRESS"
        else -> CommonStatusCodes.getStatusCodeString(statusCode)
    }
}
