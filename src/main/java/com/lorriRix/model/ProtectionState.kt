/*
 * Records which device permissions and roles are granted, and decides from them whether a tamper
 * lockdown is needed.
 */
package com.lorriRix.model

data class ProtectionState(
    val usageAccessEnabled: Boolean = false,
    val accessibilityEnabled: Boolean = false,
    val overlayEnabled: Boolean = false,
    val packageInstallPermissionEnabled: Boolean = false,
    val batteryOptimizationIgnored: Boolean = false,
    val deviceAdminEnabled: Boolean = false,
    val deviceOwnerEnabled: Boolean = false
) {
    fun requiresTamperLockdown(
        protectedMode: Boolean,
        requireDeviceAdmin: Boolean = true,
        requireDeviceOwnerInProtectedMode: Boolean = true
    ): Boolean {
        // Device owner excuses the four manual layers: accessibility off with device owner on
        // passes here, but can still lock below.
        if (!deviceOwnerEnabled && missingManualReviewLayers) {
            return true
        }
        if (requireDeviceAdmin && !deviceAdminEnabled) {
            return true
        }
        // Protected mode locks only when device owner is both required and absent.
        return protectedMode && requireDeviceOwnerInProtectedMode && !deviceOwnerEnabled
    }

    private val missingManualReviewLayers: Boolean
        get() = !usageAccessEnabled ||
            !accessibilityEnabled ||
            !overlayEnabled ||
            !batteryOptimizationIgnored
}
