/*
 * Builds a ProtectionState snapshot by querying system services and settings for each permission
 * or role the app checks. Every call to inspect reads live state and nothing is cached, so each
 * result reflects only the moment it was taken. The helpers turn a missing setting or a thrown
 * error into false instead of failing the whole inspection.
 */
package com.lorriRix.platform

import android.app.AppOpsManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import com.lorriRix.model.ProtectionState
import com.altania.DeviceAdminReceiver

object HardeningInspector {
    /**
     * Passed to createAttributionContext, so the usage-access app-op check is attributed to this
     * tag.
     */
    private const val HARDENING_ATTRIBUTION_TAG = "hardening"

    fun inspect(context: Context): ProtectionState {
        // The admin check uses com.altania.DeviceAdminReceiver, not FamilyGuardDeviceAdminReceiver.
        val adminComponent = ComponentName(context, DeviceAdminReceiver::class.java)
        val devicePolicyManager =
            context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager

        return ProtectionState(
            usageAccessEnabled = hasUsageAccess(context),
            accessibilityEnabled = isAccessibilityServiceEnabled(context),
            overlayEnabled = Settings.canDrawOverlays(context),
            packageInstallPermissionEnabled = canRequestPackageInstalls(context),
            batteryOptimizationIgnored = powerManager.isIgnoringBatteryOptimizations(context.packageName),
            deviceAdminEnabled = devicePolicyManager.isAdminActive(adminComponent),
            deviceOwnerEnabled = devicePolicyManager.isDeviceOwnerApp(context.packageName)
        )
    }

    private fun hasUsageAccess(context: Context): Boolean {
        val attributedContext = context.createAttributionContext(HARDENING_ATTRIBUTION_TAG)
        val appOps = attributedContext.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // unsafeCheckOpNoThrow reads the mode without recording an access. Only MODE_ALLOWED
        // counts, so MODE_DEFAULT and MODE_IGNORED both give false.
        val mode = appOps.unsafeCheckOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(),
            context.packageName
        )
        return mode == AppOpsManager.MODE_ALLOWED
    }

    private fun isAccessibilityServiceEnabled(context: Context): Boolean {
        // The setting holds a colon-separated list of enabled services, and a null value becomes
        // empty, which gives false.
        val rawSetting = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ).orEmpty()
        // The match uses the flattened package/class form, for example a package name, a slash,
        // then the full class name of FamilyGuardAccessibilityService.
        val serviceId = "${context.packageName}/${FamilyGuardAccessibilityService::class.java.name}"
        return rawSetting.contains(serviceId, ignoreCase = true)
    }

    private fun canRequestPackageInstalls(context: Context): Boolean {
        // Any exception from the package manager is reported as false.
        return runCatching {
            context.packageManager.canRequestPackageInstalls()
        }.getOrDefault(false)
    }
}
