package com.altania.auth

class AltaniaFamilyBootstrapClient {

    /**
     * Every field is nullable with a null default, so a missing value reads as null and Kotlin
     * also generates a no-argument constructor. Timestamps use the Ms suffix for milliseconds.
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

    /**
     * Error stays null when the body has no error field.
     */
    private data class BootstrapErrorResponse(
        val error: String? = null
    )

    /**
     * A null children list is distinct from an empty one, so callers must check for both.
     */
    private data class BootstrapFamily(
        val id: String? = null,
        val householdName: String? = null,
        val parentName: String? = null,
        val parentGuardianTwoName: String? = null,
        val secondaryParentInviteName: String? = null,
        val secondaryParentInviteEmail: String? = null,
        val secondaryParentInvitedAtMillis: Long? = null,
        val hasParentPin: Boolean? = null,
        val parentPin: String? = null,
        val isDefault: Boolean? = null,
        val children: List<BootstrapChild>? = null
    )

    /**
     * The icon is held as Base64 text and is not decoded here.
     */
    private data class BootstrapInstalledApp(
        val packageName: String? = null,
        val label: String? = null,
        val iconBase64: String? = null,
        val isSystemApp: Boolean? = null
    )

    private data class BootstrapProfile(
        val email: String? = null,
        val displayName: String? = null
    )
}
