/*
 * Claims a child link code through the family bootstrap client and writes the outcome into Compose
 * state. On success it stores the normalized claim and the code and moves setup forward; on
 * failure it shows the exception message or a fallback text.
 */
package com.lorriRix.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorriRix.model.FamilyGuardState
import com.altania.auth.ChildLinkClaimPayload
import com.altania.auth.AltaniaFamilyBootstrapClient

suspend fun setupFlowScreenChildLinkClaim(
    normalizedCode: String,
    state: FamilyGuardState,
    claimedChildLink: MutableState<ChildLinkClaimPayload?>,
    childLinkCode: MutableState<String>,
    step: MutableIntState,
    childLinkError: MutableState<String>,
    childLinkBusy: MutableState<Boolean>
) {
    try {
        claimedChildLink.value = AltaniaFamilyBootstrapClient.claimChildLinkCode(
            code = normalizedCode,
            installMode = state.installMode.name
        ).normalizeClaimedChildLink()
        childLinkCode.value = normalizedCode
        // Runs only after the claim succeeds, so a failed claim leaves the step where it was.
        step.intValue = 2
    } catch (e: Exception) {
        childLinkError.value = e.message?.takeIf(String::isNotBlank)
            ?: "Altania could not link this child tablet yet."
    } finally {
        // Clears the busy flag after success and failure alike.
        childLinkBusy.value = false
    }
}
