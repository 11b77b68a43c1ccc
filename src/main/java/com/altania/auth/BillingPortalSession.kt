/*
 * Opens subscription management: on the IO dispatcher it posts an empty JSON object with the
 * caller's ID token to the customer-portal endpoint and parses the reply into a BillingUrlPayload.
 */
package com.altania.auth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BillingPortalSession(
    private val idToken: String
) {
    suspend operator fun invoke(): BillingUrlPayload = withContext(Dispatchers.IO) {
        AltaniaFamilyBootstrapClient.parseBillingUrlResponse(
            AltaniaFamilyBootstrapClient.authenticatedJsonRequest(
                path = "/billing/customer-portal",
                method = "POST",
                idToken = idToken,
                requestBody = "{}",
                fallbackError = "Altania could not open subscription management yet."
            )
        )
    }
}
