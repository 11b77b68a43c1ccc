/*
 * Holds one snapshot of a subscription's billing state as plain values: plan, price in cents,
 * trial and period times in milliseconds, cancellation flag, which payment backends are
 * configured, and redeemed trial codes.
 */
package com.lorriRix.model

/**
 * Every field has a default, so a no-argument instance reports active, status "trialing", and 295
 * cents in "eur".
 */
data class BillingStatus(
    val active: Boolean = true,
    val requiresSubscription: Boolean = false,
    val status: String = "trialing",
    val planName: String = "Altania Family",
    val currency: String = "eur",
    val monthlyPriceAmountCents: Int = 295,
    val trialStartedAtMs: Long = 0L,
    val trialEndsAtMs: Long = 0L,
    val trialDaysRemaining: Int = 0,
    val currentPeriodEndMs: Long = 0L,
    val cancelAtPeriodEnd: Boolean = false,
    val billingConfigured: Boolean = false,
    val stripeConfigured: Boolean = false,
    val googlePlayConfigured: Boolean = false,
    val googlePlayProductId: String = "",
    val googlePlayBasePlanId: String = "",
    val paymentProvider: String = "",
    val canManageSubscription: Boolean = false,
    val redeemedTrialCodes: List<String> = emptyList(),
    val message: String = ""
)
