/*
 * Wraps a one-string callback, fed with a raw discount code, in an object holding the coroutine
 * scope, billing busy and message states, repository, linked family id and bootstrap, family state
 * and context it was built with. Each call passes all of them, plus the code untouched, to
 * applyBillingDiscountCode. No trimming or checking happens here.
 */
package com.lorriRix.ui

import com.lorriRix.data.FamilyGuardRepository
import com.lorriRix.model.FamilyGuardState
import com.altania.auth.ManagedBootstrapPayload

/**
 * Callback for `{ rawCode -> applyBillingDiscountCode(appScope, billingBusy, billingMessage, repository, linkedSelectedFamilyId, linkedBootstrap, state, context, rawCode) }`.
 *
 * Constructor parameters hold the captured state.
 */
internal class ApplyBillingDiscountCodeAction(
    appScope: kotlinx.coroutines.CoroutineScope,
    billingBusy: androidx.compose.runtime.MutableState<Boolean>,
    private val billingMessage: androidx.compose.runtime.MutableState<String>,
    private val repository: FamilyGuardRepository,
    private val linkedSelectedFamilyId: androidx.compose.runtime.MutableState<String>,
    private val linkedBootstrap: androidx.compose.runtime.MutableState<ManagedBootstrapPayload?>,
    private val state: androidx.compose.runtime.State<FamilyGuardState>,
    private val context: android.content.Context
) : (String) -> Unit {
    /**
     * These two are plain constructor parameters, so they are copied into fields for invoke to
     * reach them.
     */
    private val appScope = appScope
    private val billingBusy = billingBusy
    override fun invoke(rawCode: String) {
        // The state holders themselves are passed, not their values, so the callee reads whatever
        // they hold at call time.
        applyBillingDiscountCode(appScope, billingBusy, billingMessage, repository, linkedSelectedFamilyId, linkedBootstrap, state, context, rawCode)
    }
}
