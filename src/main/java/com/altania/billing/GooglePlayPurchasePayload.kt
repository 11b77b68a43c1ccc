/*
 * Carries a subscription purchase's token, product, package and optional order id.
 */
package com.altania.billing

data class GooglePlayPurchasePayload(
    val purchaseToken: String,
    val productId: String,
    val packageName: String,
    val orderId: String = ""
)
