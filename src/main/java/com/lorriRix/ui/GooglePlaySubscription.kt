/*
 * Verifies a Google Play purchase with the Altania bootstrap service, using a freshly requested ID
 * token. It then stores the returned billing status in the repository and refreshes the linked
 * family. The outcome goes to billingMessage for the UI, and billingBusy is cleared on every exit
 * path.
 */
package com.lorriRix.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.lorriRix.data.FamilyGuardRepository
import com.lorriRix.model.FamilyGuardState
import com.altania.auth.ManagedBootstrapPayload
import com.altania.auth.AltaniaFamilyBootstrapClient
import com.altania.auth.AltaniaGoogleAuth
import com.altania.billing.GooglePlayPurchasePayload

import kotlinx.coroutines.CoroutineScope

internal suspend fun googlePlaySubscription(purchase: GooglePlayPurchasePayload, repository: FamilyGuardRepository, appScope: CoroutineScope, linkedSelectedFamilyId: MutableState<String>, linkedBootstrap: MutableState<ManagedBootstrapPayload?>, state: State<FamilyGuardState>, context: Context, billingMessage: MutableState<String>, billingBusy: MutableState<Boolean>) {
    try {
        // forceRefresh requests a new token; if this or any later step throws, control jumps to
        // the catch branch.
        val idToken = AltaniaGoogleAuth.currentIdToken(forceRefresh = true)
        val response = AltaniaFamilyBootstrapClient.verifyGooglePlayPurchase(
        idToken = idToken,
        purchaseToken = purchase.purchaseToken,
        productId = purchase.productId,
        packageName = purchase.packageName,
        orderId = purchase.orderId,
        )
        // Billing status is saved before the family refresh so the refresh sees the verified
        // subscription.
        repository.setBillingStatus(response.billing)
        refreshLinkedFamily(
        appScope = appScope,
        repository = repository,
        linkedSelectedFamilyId = linkedSelectedFamilyId,
        linkedBootstrap = linkedBootstrap,
        state = state,
        context = context,
        forceRefresh = false,
        )
        // A blank server message falls back to the fixed success text.
        billingMessage.value = response.message.ifBlank { "Google Play subscription verified." }
    } catch (error: Exception) {
        // Any exception's own message is shown when it is non-blank, otherwise the generic retry
        // text.
        billingMessage.value =
        error.message?.takeIf { it.isNotBlank() }
        ?: "Altania could not verify the Google Play subscription yet."
    } finally {
        // This runs on success and failure alike, so the busy flag is always reset.
        billingBusy.value = false
    }
}
