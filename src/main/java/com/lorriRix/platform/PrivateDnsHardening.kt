/*
 * Moves global private DNS off a pinned legacy hostname when the app is device owner.
 * clearLegacyAppSpecificDnsOverride checks the current settings through
 * isLegacyAdGuardOverrideActive, calls DevicePolicyManager, then reads the settings again so its
 * result reflects what actually changed.
 */
package com.lorriRix.platform

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import com.altania.DeviceAdminReceiver

/**
 * Switches private DNS to opportunistic mode when the legacy AdGuard hostname override is
 * active and the app is device owner.
 */
object PrivateDnsHardening {
    private const val PRIVATE_DNS_MODE_KEY = "private_dns_mode"
    private const val PRIVATE_DNS_SPECIFIER_KEY = "private_dns_specifier"
    private const val LEGACY_ADGUARD_HOSTNAME = "dns.adguard-dns.com"
    private const val PRIVATE_DNS_HOSTNAME_MODE = "hostname"

    /**
     * Returns true when no change is needed (the app is not device owner, or the override is
     * inactive), and false when the policy call throws or the override is still set afterwards.
     */
    fun clearLegacyAppSpecificDnsOverride(context: Context): Boolean {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        if (!dpm.isDeviceOwnerApp(context.packageName)) {
            return true
        }
        if (!isLegacyAdGuardOverrideActive(context)) {
            return true
        }

        val admin = ComponentName(context, DeviceAdminReceiver::class.java)
        return runCatching {
            dpm.setGlobalPrivateDnsModeOpportunistic(admin)
            !isLegacyAdGuardOverrideActive(context)
        }.getOrDefault(false)
    }

    private fun isLegacyAdGuardOverrideActive(context: Context): Boolean {
        val specifier = Settings.Global.getString(context.contentResolver, PRIVATE_DNS_SPECIFIER_KEY)
            .orEmpty()
            .trim()
        val mode = Settings.Global.getString(context.contentResolver, PRIVATE_DNS_MODE_KEY).orEmpty().trim()
        // Null settings read as empty strings; a matching specifier under any mode other than
        // hostname counts as inactive.
        return mode.equals(PRIVATE_DNS_HOSTNAME_MODE, ignoreCase = true) &&
            specifier.equals(LEGACY_ADGUARD_HOSTNAME, ignoreCase = true)
    }
}
