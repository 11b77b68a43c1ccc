/*
 * Packages the billing-refresh callback. Each time it is invoked, it passes the scope, busy and
 * message states, repository, linked family id and bootstrap, family state and context given at
 * construction to refreshBillingStatus, in that order. It takes no input of its own, so each
 * refresh works from whatever those holders contain at that moment.
 */
package com.lorriRix.ui

import com.lorriRix.data.FamilyGuardRepository
import com.lorriRix.model.FamilyGuardState
import com.altania.auth.ManagedBootstrapPayload

/**
 * Callback for `{ refreshBillingStatus(appScope, billingBusy, billingMessage, repository, linkedSelectedFamilyId, linkedBootstrap, state, context) }`.
 *
 * Constructor parameters hold the captured state.
 */
internal class RefreshBillingStatusAction(
    appScope: kotlinx.coroutines.CoroutineScope,
    billingBusy: androidx.compose.runtime.MutableState<Boolean>,
    private val billingMessage: androidx.compose.runtime.MutableState<String>,
    private val repository: FamilyGuardRepository,
    private val linkedSelectedFamilyId: androidx.compose.runtime.MutableState<String>,
    private val linkedBootstrap: androidx.compose.runtime.MutableState<ManagedBootstrapPayload?>,
    private val state: androidx.compose.runtime.State<FamilyGuardState>,
    private val context: android.content.Context
) : () -> Unit {
    private val appScope = appScope
    private val billingBusy = billingBusy
    override fun invoke() {
        refreshBillingStatus(appScope, billingBusy, billingMessage, repository, linkedSelectedFamilyId, linkedBootstrap, state, context)
    }
}
