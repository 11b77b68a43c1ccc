/*
 * Switches which launcher component is enabled and, when the app is device owner, pins
 * ProtectedHomeActivity as the HOME handler and sets the lock-task allowlist. It also records
 * three flags in SharedPreferences opened through StartupReadiness.storageContext.
 * syncLauncherComponents is the shared step. applyLockdownHandoffMode and reinforceLauncherHandoff
 * both call it with opposite values for the two launchers, then re-pin HOME only when the child
 * home is on. Every device-owner call goes through deviceOwnerPolicyManager, and system calls are
 * wrapped in runCatching, so any failure is dropped without a trace.
 */
package com.altania.provisioning

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import com.altania.admin.AltaniaAdmin
import com.altania.launcher.ProtectedHomeActivity
import com.lorriRix.platform.StartupReadiness

/**
 * Hands the tablet between the parent launcher entry and Altania's protected home, and holds the kiosk
 * role flag in device-protected storage. Device-owner calls are skipped when Altania is not device owner.
 */
object ManagedInstallBootstrap {
    private const val PREFS_NAME = "altania_managed_install"
    private const val KEY_KIOSK_ROLE_ACTIVE = "kiosk_role_active"
    private const val KEY_LOCAL_PROVISIONING_PRIMED = "local_provisioning_primed"
    private const val KEY_LOCKDOWN_HANDOFF = "lockdown_handoff"

    /**
     * The two flags are independent here. Callers in this object always pass opposite values, but
     * a direct caller could enable or disable both.
     */
    fun syncLauncherComponents(context: Context, childHomeEnabled: Boolean, parentLauncherEnabled: Boolean) {
        setComponentEnabled(context, ComponentName(context, ProtectedHomeActivity::class.java), childHomeEnabled)
        setComponentEnabled(context, AltaniaAdmin.parentLauncherComponent(context), parentLauncherEnabled)
    }

    /**
     * The filter matches MAIN with HOME and DEFAULT, so ProtectedHomeActivity becomes the
     * persistent default for the HOME intent under the admin component. When the app is not device
     * owner, nothing happens.
     */
    fun reassertProtectedHomeOwnership(context: Context) {
        val dpm = deviceOwnerPolicyManager(context) ?: return
        val filter = IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        runCatching {
            dpm.addPersistentPreferredActivity(
                AltaniaAdmin.component(context),
                filter,
                ComponentName(context, ProtectedHomeActivity::class.java),
            )
        }
    }

    /**
     * Unlike the other policy calls, this does not require device ownership. A missing service
     * gives false.
     */
    fun isManagedLockTaskPermitted(context: Context): Boolean =
        context.getSystemService(DevicePolicyManager::class.java)?.isLockTaskPermitted(context.packageName) == true

    /**
     * The flag is written before the device-owner check, so it is set even when the allowlist
     * cannot be applied. setLockTaskPackages replaces the whole list with this one package.
     */
    fun primeLocalProvisioning(context: Context) {
        prefs(context).edit().putBoolean(KEY_LOCAL_PROVISIONING_PRIMED, true).apply()
        val dpm = deviceOwnerPolicyManager(context) ?: return
        runCatching { dpm.setLockTaskPackages(AltaniaAdmin.component(context), arrayOf(context.packageName)) }
    }

    /**
     * The flag is saved first, then the launchers switch. With enabled=true, the child home is
     * enabled, the parent launcher is disabled and HOME is re-pinned; with false, only the two
     * components are flipped back.
     */
    fun applyLockdownHandoffMode(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_LOCKDOWN_HANDOFF, enabled).apply()
        syncLauncherComponents(context, childHomeEnabled = enabled, parentLauncherEnabled = !enabled)
        if (enabled) reassertProtectedHomeOwnership(context)
    }

    /**
     * Does the same launcher switch as applyLockdownHandoffMode but leaves the stored lockdown
     * flag untouched.
     */
    fun reinforceLauncherHandoff(context: Context, childHomeEnabled: Boolean) {
        syncLauncherComponents(context, childHomeEnabled, parentLauncherEnabled = !childHomeEnabled)
        if (childHomeEnabled) reassertProtectedHomeOwnership(context)
    }

    /**
     * NEW_TASK allows a non-Activity context to start the gateway, and CLEAR_TOP reuses an
     * existing instance in its task. The current screen is finished only when asked to and only
     * when context really is an Activity.
     */
    fun launchManagedSurface(context: Context, finishCurrent: Boolean, source: String) {
        val intent = Intent(context, SetupGatewayActivity::class.java)
            .putExtra(ManagedProvisioningSetup.EXTRA_LOCAL_PROVISIONING_HANDOFF, source)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        context.startActivity(intent)
        if (finishCurrent) (context as? Activity)?.finish()
    }

    fun setKioskRoleActive(appContext: Context, active: Boolean) {
        prefs(appContext).edit().putBoolean(KEY_KIOSK_ROLE_ACTIVE, active).apply()
    }

    /**
     * Gives false when the flag has never been written.
     */
    fun isKioskRoleActive(context: Context): Boolean = prefs(context).getBoolean(KEY_KIOSK_ROLE_ACTIVE, false)

    /**
     * The current setting is read first and written only when it differs. DONT_KILL_APP keeps this
     * app's process alive while its own component changes, and any exception is swallowed by
     * runCatching.
     */
    private fun setComponentEnabled(context: Context, component: ComponentName, enabled: Boolean) {
        val state = if (enabled) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        } else {
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        }
        runCatching {
            if (context.packageManager.getComponentEnabledSetting(component) != state) {
                context.packageManager.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP)
            }
        }
    }

    /**
     * Gives null unless this package is device owner, which is how every device-owner-only call
     * here is skipped.
     */
    private fun deviceOwnerPolicyManager(context: Context): DevicePolicyManager? =
        context.getSystemService(DevicePolicyManager::class.java)?.takeIf { it.isDeviceOwnerApp(context.packageName) }

    /**
     * Every key lives in the same preferences file, and writes use apply(), so they are saved
     * asynchronously.
     */
    private fun prefs(context: Context) =
        StartupReadiness.storageContext(context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
