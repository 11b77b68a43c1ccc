package com.altania.auth

import com.lorriRix.model.AgeBand
import com.lorriRix.model.SetupChildDraft

/**
 * Every property has a default, so Kotlin also generates a no-argument constructor. Without other
 * values, familyId is "default" and ageBand is KIDS.
 */
data class ChildLinkClaimPayload(
    val deviceId: String = "",
    val deviceControlToken: String = "",
    val familyId: String = "default",
    val householdName: String = "",
    val parentName: String = "",
    val parentGuardianTwoName: String = "",
    val parentPin: String = "",
    val childName: String = "",
    val childDateOfBirthIso: String = "",
    val ageBand: AgeBand = AgeBand.KIDS,
    val deviceLabel: String = "",
    val installMode: String = "",
    val linkedAtMs: Long = 0L,
    val message: String = "",
    val availableChildren: List<SetupChildDraft> = emptyList(),
) {
    /**
     * The claim as the setup flow keeps it: a blank family is "default", the children are the named ones
     * (or the claim's own child when the list names none), and the claimed child is the one selected.
     */
    fun normalizeClaimedChildLink(): ChildLinkClaimPayload {
        val children = availableChildren.filter { it.name.isNotBlank() }.ifEmpty {
            listOfNotNull(SetupChildDraft(name = childName, dateOfBirthIso = childDateOfBirthIso, ageBand = ageBand).takeIf { childName.isNotBlank() })
        }
        return copy(
            familyId = familyId.ifBlank { "default" },
            availableChildren = children.map { it.copy(selected = it.name == childName) },
        )
    }
}
