/*
 * Holds a parent Google account with its verification and reactivation settings, which are empty
 * or off by default.
 */
package com.lorriRix.model

data class GoogleControlState(
    val accountEmail: String = "",
    val firebaseReady: Boolean = false,
    val parentVerificationEnabled: Boolean = false,
    val factoryResetProtectionAccount: String = "",
    val reactivationCode: String = ""
)
