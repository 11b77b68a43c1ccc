package com.altania.auth

/**
 * BootstrapDevice is private, so only code inside this object can use it.
 */
object AltaniaFamilyBootstrapClient {
    /**
     * Every field is nullable and defaults to null, so an instance can be built with no arguments
     * and any value left unset stays null. Callers must handle null for each field, including both
     * lists.
     */
    private data class BootstrapDevice(
        val id: String? = null,
        val familyId: String? = null,
        val childName: String? = null,
        val childDateOfBirthIso: String? = null,
        val assignedChildren: List<BootstrapChild>? = null,
        val label: String? = null,
        val ageBand: String? = null,
        val installMode: String? = null,
        val deviceOwnerEnabled: Boolean? = null,
        val status: String? = null,
        val createdAtMs: Long? = null,
        val registeredAtMs: Long? = null,
        val linkedAtMs: Long? = null,
        val deactivatedAtMs: Long? = null,
        val qrReady: Boolean? = null,
        val provisioningStatus: String? = null,
        val lastSeenAtMs: Long? = null,
        val lastLocationLabel: String? = null,
        val lastLocationLatitude: Double? = null,
        val lastLocationLongitude: Double? = null,
        val lastLocationAccuracyMeters: Float? = null,
        val lastDeviceStatus: String? = null,
        val lastCommandAtMs: Long? = null,
        val lastCommandType: String? = null,
        val lastCommandStatus: String? = null,
        val appInventoryCount: Int? = null,
        val appInventoryUpdatedAtMs: Long? = null,
        val appInventory: List<BootstrapInstalledApp>? = null
    )
}
