/*
 * Models a pending parent invite to a family, deriving its display text from the parent name or
 * the email.
 */
package com.lorriRix.model

data class PendingParentInvite(
    val familyId: String = "",
    val householdName: String = "",
    val parentName: String = "",
    val email: String = "",
    val invitedAtMillis: Long = 0L
) {
    val displayName: String
        get() = parentName.trim().ifBlank { email.trim() }

    /**
     * False only when both parentName and email are blank after trimming.
     */
    val isActive: Boolean
        get() = displayName.isNotBlank()
}
