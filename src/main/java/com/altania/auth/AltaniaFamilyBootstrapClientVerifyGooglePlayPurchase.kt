/*
 * Verifies a Google Play purchase by POSTing the trimmed purchase token, product id, package name
 * and order id to /billing/google-play-purchase with the caller's id token, on the IO dispatcher.
 * authenticatedJsonRequest sends the request and receives the fallback error message, and its
 * response text is turned into a GooglePlayBillingResult.
 */
package com.altania.auth

import com.altania.auth.AltaniaFamilyBootstrapClient.GooglePlayPurchaseRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AltaniaFamilyBootstrapClient.verifyGooglePlayPurchaseRemote(
    idToken: String,
    purchaseToken: String,
    productId: String,
    packageName: String,
    orderId: String
): GooglePlayBillingResult = withContext(Dispatchers.IO) {
        parseGooglePlayBillingResponse(
            authenticatedJsonRequest(
                "/billing/google-play-purchase",
                "POST",
                idToken,
                gson.toJson(
                    GooglePlayPurchaseRequest(
                        purchaseToken = purchaseToken.trim(),
                        productId = productId.trim(),
                        packageName = packageName.trim(),
                        orderId = orderId.trim()
                    )
                ),
                "Altania could not verify the Google Play subscription yet."
            )
        )
    }
