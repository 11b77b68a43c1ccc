/*
 * Holds the app's whole state as one immutable value, with defaults that describe a fresh install
 * before onboarding. The derived properties read only fields of the same instance. The installed
 * role falls back to the chosen role, and both install checks build on that fallback. The active
 * child, and through it the restriction mode, is picked from the child profile list.
 */
package com.lorriRix.model

data class FamilyGuardState(
    val onboardingComplete: Boolean = false,
    val deviceRole: DeviceRole = DeviceRole.UNSET,
    val installedDeviceRole: DeviceRole? = null,
    val provisioningMethod: ProvisioningMethod = ProvisioningMethod.ON_DEVICE,
    val installMode: InstallMode = InstallMode.STANDARD,
    val managedProvisioningActive: Boolean = false,
    val themePalette: ThemePalettePreset = ThemePalettePreset.SKY,
    val householdName: String = "",
    val activeFamilyId: String = "",
    val billing: BillingStatus = BillingStatus(),
    val parentName: String = "",
    val parentGuardianTwoName: String = "",
    val parentPin: String = "2468",
    val activeChildId: String? = null,
    val childProfiles: List<ChildProfile> = emptyList(),
    val storedChildProfilesByFamilyId: Map<String, List<ChildProfile>> = emptyMap(),
    val pendingParentInvitesByFamilyId: Map<String, PendingParentInvite> = emptyMap(),
    val savedDevices: List<ParentDeviceRecord> = emptyList(),
    val deviceControlToken: String = "",
    val backendDeviceId: String = "",
    val installedApps: List<InstalledApp> = emptyList(),
    val alerts: List<DashboardAlert> = emptyList(),
    val googleControl: GoogleControlState = GoogleControlState(),
    val pairingState: PairingState = PairingState(),
    val protectionState: ProtectionState = ProtectionState(),
    val settingsAccessExpiresAtMillis: Long = 0L,
    val parentToolsUnlockExpiresAtMillis: Long = 0L,
    val childDashboardAccessExpiresAtMillis: Long = 0L,
    val pendingSetupDraft: SetupDraft? = null
) {
    // A null or UNSET installed role defers to deviceRole. For example, installedDeviceRole UNSET
    // with deviceRole CHILD_DEVICE yields CHILD_DEVICE.
    val effectiveInstalledDeviceRole: DeviceRole
        get() = installedDeviceRole?.takeIf { it != DeviceRole.UNSET } ?: deviceRole

    // Both install checks compare the fallback role, so when both role fields are UNSET, neither
    // check is true.
    val isChildTabletInstall: Boolean
        get() {
            return effectiveInstalledDeviceRole == DeviceRole.CHILD_DEVICE
        }

    val isParentDashboardInstall: Boolean
        get() {
            return effectiveInstalledDeviceRole == DeviceRole.PARENT_DASHBOARD
        }

    // When activeChildId is null or matches no profile, the first profile is used, and an empty
    // list gives null.
    val activeChild: ChildProfile?
        get() = childProfiles.firstOrNull { it.id == activeChildId } ?: childProfiles.firstOrNull()

    // This is null whenever activeChild is null, which includes an empty profile list.
    val activeRestrictionMode: RestrictionMode?
        get() = activeChild?.restrictionMode

    // Each name is trimmed and dropped if blank. One remaining name stands alone, two are joined
    // with " and ", and none gives "your family".
    val guardianSummary: String
        get() = listOfNotNull(
            parentName.trim().takeIf { it.isNotBlank() },
            parentGuardianTwoName.trim().takeIf { it.isNotBlank() }
        ).joinToString(" and ").ifBlank { "your family" }
}
