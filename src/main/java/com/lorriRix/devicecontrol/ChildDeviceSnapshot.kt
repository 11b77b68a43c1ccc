/*
 * Holds one immutable record of a child device's identity, app build, household and child
 * assignment, setup and permission flags, sign-in state, capabilities, and optional location and
 * app inventory.
 */
package com.lorriRix.devicecontrol

/**
 * As a data class it gets value equality and copy(); callers may omit backendDeviceId, location
 * and appInventory, and the last two stay null unless supplied.
 */
data class ChildDeviceSnapshot(
    val installationId: String,
    val backendDeviceId: String = "",
    val androidIdHash: String,
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val manufacturer: String,
    val model: String,
    val sdkInt: Int,
    val householdName: String,
    val childId: String,
    val childName: String,
    val parentEmailHint: String,
    val deviceRole: String,
    val installMode: String,
    val restrictionMode: String,
    val onboardingComplete: Boolean,
    val managedProvisioningActive: Boolean,
    val deviceOwnerEnabled: Boolean,
    val accessibilityEnabled: Boolean,
    val overlayEnabled: Boolean,
    val batteryOptimizationIgnored: Boolean,
    val parentToolsUnlocked: Boolean,
    val firebaseSignedIn: Boolean,
    val firebaseUid: String,
    val lastForegroundPackage: String,
    val capabilities: ChildDeviceCapabilities,
    val location: ChildDeviceLocationSnapshot? = null,
    val appInventory: ChildDeviceAppInventorySnapshot? = null
)
