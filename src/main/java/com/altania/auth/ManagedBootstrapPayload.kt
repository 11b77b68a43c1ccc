/*
 * Builds a deduplicated child-draft list for one family from a bootstrap payload of account,
 * family, billing and device data. The family's stored children are merged first, then the
 * children of each device in that family, so later device drafts override most fields of a
 * matching entry.
 */
package com.altania.auth

import com.lorriRix.model.BillingStatus
import com.lorriRix.model.SetupChildDraft

data class ManagedBootstrapPayload(
    val accountEmail: String = "",
    val accountDisplayName: String = "",
    val families: List<ManagedBootstrapFamily> = emptyList(),
    val activeFamilyId: String = "default",
    val billing: BillingStatus = BillingStatus(),
    val devices: List<ManagedBootstrapDevice> = emptyList(),
) {
    fun childChoicesForFamily(familyId: String): List<SetupChildDraft> {
        // Same child if ids match, or if names match and birth dates don't conflict.
        fun SetupChildDraft.sameChildAs(other: SetupChildDraft): Boolean {
            // Differing non-blank ids fall through to name matching, so two drafts with different
            // ids can still be joined by name.
            val sameId = id.trim().isNotBlank() && other.id.trim().isNotBlank() && id.trim() == other.id.trim()
            if (sameId) return true
            val sameName = name.trim().lowercase(java.util.Locale.US).isNotBlank() &&
                name.trim().lowercase(java.util.Locale.US) == other.name.trim().lowercase(java.util.Locale.US)
            if (!sameName) return false
            val leftDob = dateOfBirthIso.trim()
            val rightDob = other.dateOfBirthIso.trim()
            // A blank date on either side counts as compatible: "Ana" without a date matches "ana
            // " born 2015-03-01.
            return leftDob.isBlank() || rightDob.isBlank() || leftDob == rightDob
        }

        fun MutableList<SetupChildDraft>.addOrMerge(draft: SetupChildDraft) {
            val cleanName = draft.name.trim()
            if (cleanName.isBlank()) return
            val safeDraft = draft.copy(name = cleanName)
            val index = indexOfFirst { existing -> existing.sameChildAs(safeDraft) }
            if (index < 0) {
                add(safeDraft)
            } else {
                val existing = this[index]
                // The newer draft's fields win, except id, which is kept from the earlier entry
                // when non-blank, and selected, which is true if either draft was selected.
                this[index] = safeDraft.copy(
                    id = existing.id.trim().ifBlank { safeDraft.id.trim() },
                    selected = existing.selected || safeDraft.selected,
                    settings = mergeSetupChildSettings(existing.settings, safeDraft.settings),
                )
            }
        }
        return mutableListOf<SetupChildDraft>().apply {
            families.firstOrNull { it.id == familyId }?.children.orEmpty().forEach { child ->
                addOrMerge(child)
            }
            // A device without assigned children adds one selected draft built from its own child
            // fields with a blank id; addOrMerge drops that draft if the trimmed childName is
            // blank.
            devices.filter { it.familyId == familyId }.forEach { device ->
                val assigned = device.assignedChildren.takeIf { it.isNotEmpty() }
                    ?: listOf(
                        SetupChildDraft(
                            id = "",
                            name = device.childName.trim(),
                            dateOfBirthIso = device.childDateOfBirthIso,
                            ageBand = device.ageBand,
                            selected = true,
                        ),
                    )
                assigned.forEach { child ->
                    addOrMerge(child)
                }
            }
        }
    }
}
