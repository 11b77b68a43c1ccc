/*
 * Holds the values a setup flow collects as an immutable data class whose defaults form an empty
 * draft. Two computed members derive display text and a child list from those fields.
 */
package com.lorriRix.model

data class SetupDraft(
    val householdName: String = "",
    val parentName: String = "",
    val parentGuardianTwoName: String = "",
    val parentPin: String = "",
    val selectedFamilyId: String = "",
    val createNewFamily: Boolean = false,
    val deviceControlToken: String = "",
    val deviceRole: DeviceRole = DeviceRole.CHILD_DEVICE,
    val provisioningMethod: ProvisioningMethod = ProvisioningMethod.ON_DEVICE,
    val installMode: InstallMode = InstallMode.STANDARD,
    val childName: String = "",
    val childDateOfBirthIso: String = "",
    val ageBand: AgeBand = AgeBand.KIDS,
    val childDrafts: List<SetupChildDraft> = emptyList(),
    val billing: BillingStatus = BillingStatus(),
) {
    /**
     * Trims both guardian names and drops blank ones: "A" and "B" give "A and B", only one gives
     * that name alone, and neither gives "your family".
     */
    val guardianSummary: String
        get() = listOf(parentName, parentGuardianTwoName)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .joinToString(" and ")
            .ifBlank { "your family" }

    /**
     * An explicit childDrafts list always wins. Otherwise the single-child fields become one
     * selected draft, and a blank childName yields an empty list.
     */
    fun resolvedChildDrafts(): List<SetupChildDraft> {
        if (childDrafts.isNotEmpty()) {
            return childDrafts
        }
        if (childName.isBlank()) {
            return emptyList()
        }
        return listOf(
            SetupChildDraft(
                name = childName,
                dateOfBirthIso = childDateOfBirthIso,
                ageBand = ageBand,
                selected = true,
            ),
        )
    }
}
