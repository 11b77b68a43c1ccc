/*
 * Resends the invite email for a parent account under management. It finds the target's family
 * card, trims the account email, asks the backend to send the invite, toasts its reply and clears
 * the management target.
 */
package com.lorriRix.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal suspend fun sendManagedParentInvite(
    familyCards: List<ParentOverviewFamilyCardModel>,
    target: ParentAccountManagementTarget,
    context: Context,
    manageParentTarget: MutableState<ParentAccountManagementTarget?>
) {
    // Returns quietly with the target still set when no card matches the family id, or when the
    // trimmed email is blank.
    val family = familyCards.firstOrNull { it.id == target.familyId } ?: return
    val parentEmail = target.account.email.trim()
    if (parentEmail.isBlank()) return

    val inviteMessage = sendParentInviteEmail(
        context = context,
        accountId = family.id,
        householdName = family.householdName,
        parentName = target.account.name,
        recipientEmail = parentEmail,
    )
    Toast.makeText(
        context,
        inviteMessage,
        Toast.LENGTH_SHORT,
    ).show()
    manageParentTarget.value = null
}
