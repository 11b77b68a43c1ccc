package com.altania.auth

object AltaniaFamilyBootstrapClient {

    /**
     * Every field is nullable and defaults to null, so an omitted value stays null rather than
     * becoming false, zero or empty. Readers must handle null for each field separately.
     */
    private data class BootstrapBillingStatus(
        val active: Boolean? = null,
        val requiresSubscription: Boolean? = null,
        val status: String? = null,
        val planName: String? = null,
        val currency: String? = null,
        val monthlyPriceAmountCents: Int? = null,
        val trialStartedAtMs: Long? = null,
        val trialEndsAtMs: Long? = null,
        val trialDaysRemaining: Int? = null,
        val currentPeriodEndMs: Long? = null,
        val cancelAtPeriodEnd: Boolean? = null,
        val billingConfigured: Boolean? = null,
        val stripeConfigured: Boolean? = null,
        val googlePlayConfigured: Boolean? = null,
        val googlePlayProductId: String? = null,
        val googlePlayBasePlanId: String? = null,
        val paymentProvider: String? = null,
        val canManageSubscription: Boolean? = null,
        val redeemedTrialCodes: List<String>? = null,
        val message: String? = null,
    )

}
