package com.altania.auth

/*
 * Request data classes for syncing a child device registry and for claiming a child link,
 * with their default values.
 */
internal class AltaniaFamilyBootstrapClient {

    /**
     * Every field has a default, so callers can set only what they know; timestamps default to 0,
     * lists to empty, and familyId to the literal "default".
     */
    data class ChildDeviceRegistrySyncRequest(
        val familyId: String = "default",
        val householdName: String = "",
        val parentName: String = "",
        val parentGuardianTwoName: String = "",
        val parentPin: String = "",
        val childName: String = "",
        val childDateOfBirthIso: String = "",
        val ageBand: String = "KIDS",
        val assignedChildren: List<SetupChildRequest> = emptyList(),
        val deviceLabel: String = "",
        val appInventory: List<ChildDeviceRegistryInstalledApp> = emptyList(),
        val appInventoryUpdatedAtMs: Long = 0L,
        val installMode: String = "",
        val deviceOwnerEnabled: Boolean = false,
        val provisioningStatus: String = "",
        val appVersion: String = "",
        val packageName: String = "",
        val platform: String = "android",
        val lastSeenAtMs: Long = 0L,
        val lastDeviceStatus: String = "",
    )

    /**
     * Holds only device identity fields, with no family, parent or child data, and the same
     * "android" platform default as the sync request.
     */
    data class ChildLinkClaimRequest(
        val deviceLabel: String = "",
        val appVersion: String = "",
        val packageName: String = "",
        val platform: String = "android",
        val installMode: String = "",
    )
}
