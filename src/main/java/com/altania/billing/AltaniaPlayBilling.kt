/*
 * Runs a Google Play subscription checkout from one shared singleton. launchSubscription stores
 * the caller's two callbacks and builds a fresh client, then connects it. Once setup succeeds, it
 * first tries to restore an existing subscription and opens checkout only when nothing was
 * restored. Checkout results come back through purchasesUpdatedListener. Both the restore path and
 * the listener pass each purchase through handlePurchase, which sends a payload to
 * purchaseHandler. Every status text goes through notifyMessage to messageHandler. Because the
 * callbacks and client are shared fields, each new launch replaces the ones from the previous
 * call.
 */
package com.altania.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import java.security.MessageDigest
import java.util.Locale

object AltaniaPlayBilling {
    /**
     * The most recent client. The listener reads it to restore purchases when Play reports
     * ITEM_ALREADY_OWNED.
     */
    private var billingClient: BillingClient? = null
    /**
     * Set by launchSubscription. While it is null, accepted purchases produce no payload.
     */
    private var purchaseHandler: ((GooglePlayPurchasePayload) -> Unit)? = null
    /**
     * While this is null, notifyMessage does nothing, so messages raised before the first launch
     * are dropped.
     */
    private var messageHandler: ((String) -> Unit)? = null

    /**
     * Depends only on the product id not being blank. With the constant id returned below, this is
     * true.
     */
    val isAvailable: Boolean
        get() = subscriptionProductId().isNotBlank()

    fun subscriptionProductId(): String = "altania_family_monthly".trim()

    fun subscriptionBasePlanId(): String = "monthly".trim()

    fun accountHash(accountEmail: String): String {
        val normalized = accountEmail.trim().lowercase(Locale.US)
        if (normalized.isBlank()) return ""
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(normalized.toByteArray(Charsets.UTF_8))
        // SHA-256 yields 32 bytes, and each becomes two lowercase hex digits, so the 64-character
        // take keeps the whole digest.
        return digest.joinToString("") { "%02x".format(it) }.take(64)
    }

    fun launchSubscription(
        activity: Activity,
        accountHash: String,
        onPurchase: (GooglePlayPurchasePayload) -> Unit,
        onMessage: (String) -> Unit
    ) {
        // This check runs before the handlers are stored, so the message goes straight to the
        // caller's onMessage.
        if (!isAvailable) {
            onMessage("Google Play subscriptions are only available in the parent app build.")
            return
        }
        // Stored before connecting because every later result arrives asynchronously through
        // notifyMessage and the shared listener.
        purchaseHandler = onPurchase
        messageHandler = onMessage

        val client = BillingClient.newBuilder(activity)
            .setListener(purchasesUpdatedListener)
            .enableAutoServiceReconnection()
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .enablePrepaidPlans()
                    .build()
            )
            .build()
        billingClient = client

        // A setup failure only reports a message; no restore or checkout is attempted.
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    notifyMessage("Google Play billing is not ready yet: ${billingResult.safeMessage()}")
                    return
                }
                // If an existing subscription is handled, whether purchased or pending, checkout
                // is skipped entirely.
                queryExistingPurchases(client) { restored ->
                    if (!restored) {
                        queryProductAndLaunch(activity, client, accountHash)
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
                notifyMessage("Google Play billing disconnected. Try again in a moment.")
            }
        })
    }

    private fun queryExistingPurchases(client: BillingClient, onComplete: (Boolean) -> Unit) {
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        // A failed query reports false, so the launch path falls through to checkout instead of
        // stopping.
        client.queryPurchasesAsync(params) { billingResult, purchases ->
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                onComplete(false)
                return@queryPurchasesAsync
            }
            // any stops at the first purchase that handlePurchase accepts, so a restore emits at
            // most one payload.
            onComplete(purchases.any { handlePurchase(it) })
        }
    }

    private fun queryProductAndLaunch(activity: Activity, client: BillingClient, accountHash: String) {
        // Reports a message and returns before any product query if the device cannot handle
        // subscriptions.
        if (client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).responseCode != BillingClient.BillingResponseCode.OK) {
            notifyMessage("This device's Play Store does not support subscriptions.")
            return
        }

        val productId = subscriptionProductId()
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        val query = QueryProductDetailsParams.newBuilder()
            .setProductList(listOf(product))
            .build()

        client.queryProductDetailsAsync(query) { billingResult, result ->
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                notifyMessage("Google Play could not load the subscription: ${billingResult.safeMessage()}")
                return@queryProductDetailsAsync
            }
            // Matches by id instead of taking the first entry, so an unrelated product in the
            // result is ignored.
            val details = result.productDetailsList.firstOrNull { it.productId == productId }
            if (details == null) {
                notifyMessage("Google Play could not find the Altania monthly subscription for this build.")
                return@queryProductDetailsAsync
            }
            launchBillingFlow(activity, client, details, accountHash)
        }
    }

    private fun launchBillingFlow(
        activity: Activity,
        client: BillingClient,
        productDetails: ProductDetails,
        accountHash: String
    ) {
        val offers = productDetails.subscriptionOfferDetails ?: emptyList()
        val targetBasePlanId = subscriptionBasePlanId()
        // Prefers the offer on the configured base plan and otherwise takes the first offer. With
        // base plans "annual" and "monthly", "monthly" is chosen; with only "annual", that one is
        // used.
        val offer = offers.firstOrNull { targetBasePlanId.isNotBlank() && it.basePlanId == targetBasePlanId }
            ?: offers.firstOrNull()
        // With no offers at all, offer is null, which gives an empty token that the next check
        // rejects.
        val offerToken = offer?.offerToken.orEmpty()
        if (offerToken.isBlank()) {
            notifyMessage("Google Play returned the subscription without a usable offer token.")
            return
        }

        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)
            .setOfferToken(offerToken)
            .build()
        val paramsBuilder = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams))
        // The hashed account id is attached only when present, so an empty hash launches checkout
        // without it.
        if (accountHash.isNotBlank()) {
            paramsBuilder.setObfuscatedAccountId(accountHash)
        }

        // This result only says whether the checkout screen opened; the purchase outcome arrives
        // later in purchasesUpdatedListener.
        val result = client.launchBillingFlow(activity, paramsBuilder.build())
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            notifyMessage("Google Play checkout could not open: ${result.safeMessage()}")
        }
    }

    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Every purchase is handled before checking whether any completed.
                val completed = (purchases ?: emptyList()).map { handlePurchase(it) }.any { it }
                // A null purchase list is treated as empty and ends up here. A pending purchase
                // counts as completed, so it suppresses this message.
                if (!completed) {
                    notifyMessage("Google Play did not return a completed Altania subscription.")
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                notifyMessage("Google Play checkout was cancelled.")
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // Reuses the stored client to restore the owned subscription. Without a client,
                // only the plain message is sent.
                billingClient?.let { client ->
                    queryExistingPurchases(client) { restored ->
                        if (!restored) {
                            notifyMessage("Google Play says this subscription is already owned, but Altania could not read it yet.")
                        }
                    }
                } ?: notifyMessage("Google Play says this subscription is already owned.")
            }
            else -> {
                notifyMessage("Google Play checkout did not finish: ${billingResult.safeMessage()}")
            }
        }
    }

    private fun handlePurchase(purchase: Purchase): Boolean {
        // Prefers the configured product when a purchase lists several. The check below then
        // rejects anything else, so a purchase passes only if its list contains the configured id.
        // An empty list returns false.
        val productId = purchase.products.firstOrNull { it == subscriptionProductId() }
            ?: purchase.products.firstOrNull()
            ?: return false
        if (productId != subscriptionProductId()) return false
        return when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> {
                // The token is trimmed, and a blank one is refused rather than passed on in a
                // payload.
                val token = purchase.purchaseToken.trim()
                if (token.isBlank()) {
                    notifyMessage("Google Play returned a subscription without a purchase token.")
                    return false
                }
                // The package name is fixed, and a null order id becomes an empty string.
                purchaseHandler?.invoke(
                    GooglePlayPurchasePayload(
                        purchaseToken = token,
                        productId = productId,
                        packageName = "family.altania.app",
                        orderId = purchase.orderId.orEmpty()
                    )
                )
                true
            }
            // Pending returns true so that restore skips checkout and the listener stays quiet,
            // but no payload is sent until the state becomes purchased.
            Purchase.PurchaseState.PENDING -> {
                notifyMessage("Google Play payment is pending. Altania will unlock after Google confirms payment.")
                true
            }
            else -> false
        }
    }

    private fun notifyMessage(message: String) {
        messageHandler?.invoke(message)
    }

    /**
     * Falls back to the numeric code when Play gives no debug text, so code 3 with an empty
     * message yields "response 3".
     */
    private fun BillingResult.safeMessage(): String {
        val debug = debugMessage.trim()
        return if (debug.isBlank()) "response $responseCode" else debug
    }
}
