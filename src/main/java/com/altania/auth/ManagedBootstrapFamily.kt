/*
 * Holds one household's bootstrap data: household and parent names, a pending second-parent
 * invite, the parent PIN flag and value, and the family's child drafts.
 */
package com.altania.auth

import com.lorriRix.model.SetupChildDraft

data class ManagedBootstrapFamily(
    val id: String = "default",
    val householdName: String = "",
    val parentName: String = "",
    val parentGuardianTwoName: String = "",
    val secondaryParentInviteName: String = "",
    val secondaryParentInviteEmail: String = "",
    val secondaryParentInvitedAtMillis: Long = 0L,
    val hasParentPin: Boolean = false,
    val parentPin: String = "",
    val isDefault: Boolean = false,
    val children: List<SetupChildDraft> = emptyList(),
)
