/*
 * Pairs a billing status with a message, each defaulting when omitted.
 */
package com.altania.auth

import com.lorriRix.model.BillingStatus

data class GooglePlayBillingResult(
    val billing: BillingStatus = BillingStatus(),
    val message: String = "",
)
