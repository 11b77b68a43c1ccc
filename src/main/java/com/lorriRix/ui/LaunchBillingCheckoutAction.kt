/*
 * Turns a plan key into a call on launchBillingCheckout, binding the scope, busy and message
 * states, repository and context given at construction. Each invoke forwards the key exactly as
 * received, so nothing here checks or changes it.
 */
package com.lorriRix.ui

import com.lorriRix.data.FamilyGuardRepository

/**
 * Callback for `{ planKey -> launchBillingCheckout(appScope, billingBusy, billingMessage, repository, context, planKey) }`.
 *
 * Constructor parameters hold the captured state.
 */
internal class LaunchBillingCheckoutAction(
    appScope: kotlinx.coroutines.CoroutineScope,
    billingBusy: androidx.compose.runtime.MutableState<Boolean>,
    billingMessage: androidx.compose.runtime.MutableState<String>,
    private val repository: FamilyGuardRepository,
    context: android.content.Context
) : (String) -> Unit {
    /**
     * All but the repository are plain parameters, copied into fields so invoke can read them.
     */
    private val appScope = appScope
    private val billingBusy = billingBusy
    private val billingMessage = billingMessage
    private val context = context
    override fun invoke(planKey: String) {
        launchBillingCheckout(appScope, billingBusy, billingMessage, repository, context, planKey)
    }
}
