/*
 * Pairs a billing URL with its BillingStatus; both fields have default values.
 */
package com.altania.auth

import com.lorriRix.model.BillingStatus

data class BillingUrlPayload(
    val url: String = "",
    val billing: BillingStatus = BillingStatus()
)
