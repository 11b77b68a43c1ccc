/*
 * Clears a pending parent invite through the caller's callback, passing the target's family id as
 * the account id, then closes management by nulling the target.
 */
package com.lorriRix.ui

import androidx.compose.runtime.MutableState

internal suspend fun clearPendingParentInvite(
    onClearPendingParentInvite: suspend (
        accountId: String,
        householdName: String,
    ) -> Unit,
    target: ParentAccountManagementTarget,
    manageParentTarget: MutableState<ParentAccountManagementTarget?>
) {
    onClearPendingParentInvite(target.familyId, target.householdName)
    // This is skipped if the callback throws, so the target stays set.
    manageParentTarget.value = null
}
