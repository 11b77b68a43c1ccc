/*
 * Holds everything launchGooglePlaySubscription is called with: the context, billing busy and
 * message states, scope, repository, linked family id and bootstrap, and two FamilyGuardState
 * holders. Each time the no-argument callback runs, it passes them all on. latestState and state
 * are separate holders forwarded in their own positions, so any change to the wiring must keep
 * their order.
 */
package com.lorriRix.ui

import com.lorriRix.data.FamilyGuardRepository
import com.lorriRix.model.FamilyGuardState
import com.altania.auth.ManagedBootstrapPayload

/**
 * Callback for `{ launchGooglePlaySubscription(context, billingBusy, latestState, billingMessage, appScope, repository, linkedSelectedFamilyId, linkedBootstrap, state) }`.
 *
 * Constructor parameters hold the captured state.
 */
internal class LaunchGooglePlaySubscriptionAction(
    context: android.content.Context,
    billingBusy: androidx.compose.runtime.MutableState<Boolean>,
    private val latestState: androidx.compose.runtime.State<FamilyGuardState>,
    private val billingMessage: androidx.compose.runtime.MutableState<String>,
    appScope: kotlinx.coroutines.CoroutineScope,
    private val repository: FamilyGuardRepository,
    private val linkedSelectedFamilyId: androidx.compose.runtime.MutableState<String>,
    private val linkedBootstrap: androidx.compose.runtime.MutableState<ManagedBootstrapPayload?>,
    private val state: androidx.compose.runtime.State<FamilyGuardState>
) : () -> Unit {
    /**
     * Context, busy state and scope are plain constructor parameters, copied here so invoke can
     * use them.
     */
    private val context = context
    private val billingBusy = billingBusy
    private val appScope = appScope
    override fun invoke() {
        launchGooglePlaySubscription(context, billingBusy, latestState, billingMessage, appScope, repository, linkedSelectedFamilyId, linkedBootstrap, state)
    }
}
