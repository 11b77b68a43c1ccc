/*
 * Carries an allow or deny result with an optional reason, empty by default.
 */
package com.lorriRix.model

data class PolicyDecision(
    val allow: Boolean,
    val reason: String = ""
)
