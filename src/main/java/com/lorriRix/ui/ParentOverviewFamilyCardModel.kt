/*
 * Holds one household's data for an overview card and derives its invite state from the secondary
 * parent name and the pending invite; the action label and the invite flag both build on
 * hasSecondaryParentAccount.
 */
package com.lorriRix.ui

import com.lorriRix.model.ParentDeviceRecord
import com.lorriRix.model.PendingParentInvite

internal data class ParentOverviewFamilyCardModel(
    val id: String,
    val householdName: String,
    val householdLabel: String,
    val primaryParentName: String,
    val secondaryParentName: String,
    val pendingSecondaryInvite: PendingParentInvite? = null,
    val parentAccounts: List<ParentOverviewParentAccount>,
    val childCount: Int,
    val children: List<ParentOverviewChildSummary>,
    val devices: List<ParentDeviceRecord>,
    val isCurrent: Boolean,
) {
    /**
     * A null invite, or one whose isActive is false, counts as no pending invite.
     */
    val hasPendingSecondaryInvite: Boolean
        get() = pendingSecondaryInvite?.isActive == true
    /**
     * True when a secondary parent is named or an active invite is waiting, so either one blocks a
     * new invite.
     */
    val hasSecondaryParentAccount: Boolean
        get() = secondaryParentName.isNotBlank() || hasPendingSecondaryInvite
    val inviteActionLabel: String
        get() = when {
            !hasSecondaryParentAccount -> "Invite another parent"
            // Example: an active invite with a blank email falls through to "Add invite email",
            // and so does a named secondary parent with no active invite.
            hasPendingSecondaryInvite && pendingSecondaryInvite?.email.orEmpty().isNotBlank() -> "Resend invite email"
            else -> "Add invite email"
        }
    val canInviteAnotherParent: Boolean
        get() = !hasSecondaryParentAccount
}
