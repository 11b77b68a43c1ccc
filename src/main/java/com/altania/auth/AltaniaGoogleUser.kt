/*
 * Pairs an email address with a display name as a value type with generated equality and copy.
 */
package com.altania.auth

data class AltaniaGoogleUser(
    val email: String,
    val displayName: String
)
