/*
 * Starts a billing checkout session: on the IO dispatcher it posts the trimmed discount code as
 * JSON, with the caller's ID token, to the checkout-session endpoint and parses the reply into a
 * BillingUrlPayload.
 */
package com.altania.auth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BillingCheckoutSession(
    private val idToken: String,
    private val discountCode: String
) {
    /**
     * withContext suspends the caller until the blocking request and parse finish on an IO thread.
     */
    suspend operator fun invoke(): BillingUrlPayload = withContext(Dispatchers.IO) {
        AltaniaFamilyBootstrapClient.parseBillingUrlResponse(
            AltaniaFamilyBootstrapClient.authenticatedJsonRequest(
                path = "/billing/checkout-session",
                method = "POST",
                idToken = idToken,
                requestBody = AltaniaFamilyBootstrapClient.gson.toJson(
                    AltaniaFamilyBootstrapClient.BillingDiscountCodeRequest(
                        discountCode = discountCode.trim()
                    )
                ),
                fallbackError = "Altania could not open checkout yet."
            )
        )
    }
}
