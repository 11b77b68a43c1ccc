/*
 * Sends the trimmed discount code as JSON in a POST to /billing/discount-code through the shared
 * authenticated request helper, with a fixed fallback error message, and parses the returned body
 * into a BillingStatus.
 */
package com.altania.auth

import com.lorriRix.model.BillingStatus

internal suspend fun applyBillingDiscountCodeRequest(
    idToken: String,
    discountCode: String,
): BillingStatus {
    return AltaniaFamilyBootstrapClient.parseBillingStatusResponse(
        AltaniaFamilyBootstrapClient.authenticatedJsonRequest(
            path = "/billing/discount-code",
            method = "POST",
            idToken = idToken,
            requestBody = AltaniaFamilyBootstrapClient.gson.toJson(
                AltaniaFamilyBootstrapClient.BillingDiscountCodeRequest(
                    discountCode = discountCode.trim(),
                ),
            ),
            fallbackError = "Altania could not apply that discount code yet.",
        ),
    )
}
