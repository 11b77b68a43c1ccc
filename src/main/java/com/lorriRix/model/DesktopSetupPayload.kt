/*
 * Holds household, parent, device, child and billing setup values, each with a default so a
 * partial payload still constructs, and toSetupDraft converts it field by field into a SetupDraft.
 */
package com.lorriRix.model

data class DesktopSetupPayload(
    val householdName: String = "",
    val parentName: String = "",
    val parentGuardianTwoName: String = "",
    val parentPin: String = "",
    val deviceControlToken: String = "",
    val deviceRole: DeviceRole = DeviceRole.CHILD_DEVICE,
    val provisioningMethod: ProvisioningMethod = ProvisioningMethod.PC_LINK,
    val installMode: InstallMode = InstallMode.STANDARD,
    val childName: String = "",
    val childDateOfBirthIso: String = "",
    val ageBand: AgeBand = AgeBand.KIDS,
    val childDrafts: List<SetupChildDraft> = emptyList(),
    val billing: BillingStatus = BillingStatus(),
) {
    /**
     * Passes each field by name, so a field added to this class is dropped from the draft unless
     * it is also listed here.
     */
    fun toSetupDraft(): SetupDraft = SetupDraft(
        householdName = householdName,
        parentName = parentName,
        parentGuardianTwoName = parentGuardianTwoName,
        parentPin = parentPin,
        deviceControlToken = deviceControlToken,
        deviceRole = deviceRole,
        provisioningMethod = provisioningMethod,
        installMode = installMode,
        childName = childName,
        childDateOfBirthIso = childDateOfBirthIso,
        ageBand = ageBand,
        childDrafts = childDrafts,
        billing = billing,
    )
}
