/*
 * Binds the scope, billing busy and message states, repository and context into a no-argument
 * callback. Every invoke hands them unchanged to launchBillingPortal. The scope and busy state are
 * plain parameters, so they are copied into fields for invoke.
 */
package com.lorriRix.ui

import com.lorriRix.data.FamilyGuardRepository

/**
 * Callback for `{ launchBillingPortal(appScope, billingBusy, billingMessage, repository, context) }`.
 *
 * Constructor parameters hold the captured state.
 */
internal class LaunchBillingPortalAction(
    appScope: kotlinx.coroutines.CoroutineScope,
    billingBusy: androidx.compose.runtime.MutableState<Boolean>,
    private val billingMessage: androidx.compose.runtime.MutableState<String>,
    private val repository: FamilyGuardRepository,
    private val context: android.content.Context
) : () -> Unit {
    private val appScope = appScope
    private val billingBusy = billingBusy
    override fun invoke() {
        launchBillingPortal(appScope, billingBusy, billingMessage, repository, context)
    }
}
