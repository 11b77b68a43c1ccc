/*
 * Performs an authenticated GET of the billing status path through the shared client helper and
 * parses the response body into a BillingStatus, with a fixed fallback error text.
 */
package com.altania.auth

import com.lorriRix.model.BillingStatus

internal suspend fun fetchBillingStatusRemote(idToken: String): BillingStatus {
    return AltaniaFamilyBootstrapClient.parseBillingStatusResponse(
        AltaniaFamilyBootstrapClient.authenticatedJsonRequest(
            path = "/billing/status",
            method = "GET",
            idToken = idToken,
            fallbackError = "Altania could not refresh the subscription status yet.",
        ),
    )
}
