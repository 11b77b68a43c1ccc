/*
 * Each field has a default value, so a device record can be built with no arguments and filled in
 * field by field.
 */
package com.lorriRix.model

/**
 * Status defaults to "active" and the timestamps default to 0L, while latitude, longitude and
 * accuracy default to null, so a missing location stays distinct from a real reading of zero.
 */
data class ParentDeviceRecord(
    val id: String = "",
    val familyId: String = "",
    val childName: String = "",
    val childDateOfBirthIso: String = "",
    val assignedChildren: List<SetupChildDraft> = emptyList(),
    val deviceLabel: String = "",
    val ageBand: AgeBand = AgeBand.KIDS,
    val installMode: String = "",
    val deviceOwnerEnabled: Boolean = false,
    val status: String = "active",
    val createdAtMs: Long = 0L,
    val registeredAtMs: Long = 0L,
    val linkedAtMs: Long = 0L,
    val deactivatedAtMs: Long = 0L,
    val lastSeenAtMs: Long = 0L,
    val lastLocationLabel: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracyMeters: Float? = null,
    val statusLabel: String = "",
    val appInventoryCount: Int = 0,
    val appInventoryUpdatedAtMs: Long = 0L,
    val appInventory: List<InstalledApp> = emptyList()
)
