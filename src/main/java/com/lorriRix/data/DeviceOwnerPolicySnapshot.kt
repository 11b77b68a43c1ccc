package com.lorriRix.data

/**
 * Null permittedAccessibilityServices keeps the DevicePolicyManager meaning of no allowlist, so
 * every accessibility service is permitted.
 */
internal data class DeviceOwnerPolicySnapshot(
    val notificationDeniedPackages: List<String>,
    val runtimePermissionPolicy: Int,
    val permittedAccessibilityServices: List<String>?,
    val uninstallBlocked: Boolean,
    val lockTaskPackages: List<String>,
    val lockTaskFeatures: Int,
    val statusBarDisabled: Boolean,
    val autoTimeRequired: Boolean,
    val protectedModeActive: Boolean,
    val preferredHomeActive: Boolean,
    val parentLauncherEnabled: Boolean,
    val blockedPackages: List<String>,
    val allowedPackages: List<String>,
    val managedPackages: List<String>,
)
