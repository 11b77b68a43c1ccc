/*
 * Holds one managed device's record as an immutable value: family, assigned children, age band,
 * provisioning flags, lifecycle timestamps, last location, command status and installed apps;
 * changes come through copy().
 */
package com.altania.auth

import com.lorriRix.model.AgeBand
import com.lorriRix.model.InstalledApp
import com.lorriRix.model.SetupChildDraft

/**
 * All parameters have defaults, so the JVM also gets a no-argument constructor; a bare instance
 * has blank strings, 0L times, null coordinates, empty lists and status active.
 */
data class ManagedBootstrapDevice(
    val id: String = "",
    val familyId: String = "default",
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
    val qrReady: Boolean = false,
    val provisioningStatus: String = "",
    val lastSeenAtMs: Long = 0L,
    val lastLocationLabel: String = "",
    val lastLocationLatitude: Double? = null,
    val lastLocationLongitude: Double? = null,
    val lastLocationAccuracyMeters: Float? = null,
    val lastDeviceStatus: String = "",
    val lastCommandAtMs: Long = 0L,
    val lastCommandType: String = "",
    val lastCommandStatus: String = "",
    val appInventoryCount: Int = 0,
    val appInventoryUpdatedAtMs: Long = 0L,
    val appInventory: List<InstalledApp> = emptyList(),
)
