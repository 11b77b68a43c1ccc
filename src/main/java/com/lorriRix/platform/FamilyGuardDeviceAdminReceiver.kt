/*
 * Reacts to device-admin broadcasts by refreshing the app's protection snapshot and, when the app
 * is device owner, running managed provisioning and lockdown steps. On enable, it inspects state
 * first, then runs the provisioning chain only for a device owner, and refreshes the repository in
 * every case. On provisioning completion, it stores the admin extras before anything else, starts
 * managed setup, swaps the home launcher and opens the managed surface. Each repository step is
 * skipped when the application context is not an AltaniaApplication or has no repository, but the
 * ManagedInstallBootstrap calls still run.
 */
package com.lorriRix.platform

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.lorriRix.AltaniaApplication
import com.altania.admin.AltaniaAdmin
import com.altania.launcher.ProtectedHomeActivity
import com.altania.provisioning.ManagedInstallBootstrap
import com.altania.provisioning.ManagedProvisioningSetup

open class FamilyGuardDeviceAdminReceiver : DeviceAdminReceiver() {
    override fun onEnabled(context: Context, intent: Intent) {
        val app = context.applicationContext as? AltaniaApplication
        val currentState = HardeningInspector.inspect(context)
        if (currentState.deviceOwnerEnabled) {
            ManagedInstallBootstrap.primeLocalProvisioning(context)
            // Without a AltaniaApplication repository, the seed import and setup re-entry are
            // skipped, but the lockdown handoff below still runs.
            app?.repository?.let { repository ->
                ManagedProvisioningSetup.importSeedIfNeeded(context, repository)
                if (ManagedProvisioningSetup.shouldReenterManagedSetup(context, repository.state.value)) {
                    repository.beginManagedProvisioningSetup(true)
                }
            }
            ManagedInstallBootstrap.applyLockdownHandoffMode(context, true)
        }
        // This passes the snapshot taken on entry, before the provisioning steps above ran, so it
        // shows state from before those steps.
        app?.repository?.refreshProtectionState(currentState)
    }

    override fun onDisabled(context: Context, intent: Intent) {
        (context.applicationContext as? AltaniaApplication)?.repository?.refreshProtectionState(
            HardeningInspector.inspect(context)
        )
    }

    override fun onProfileProvisioningComplete(context: Context, intent: Intent) {
        // Extras are stored before the repository and bootstrap calls below run; when the
        // broadcast carries no admin extras bundle, null is passed.
        ManagedProvisioningSetup.captureProvisioningExtras(
            context,
            intent.getBundleExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)
        )
        (context.applicationContext as? AltaniaApplication)?.repository?.let { repository ->
            repository.beginManagedProvisioningSetup(true)
            ManagedProvisioningSetup.importSeedIfNeeded(context, repository)
            // Inspection runs here, after setup has begun and the seed import has run, unlike
            // onEnabled, which reuses an earlier snapshot.
            repository.refreshProtectionState(HardeningInspector.inspect(context))
        }
        ManagedInstallBootstrap.primeLocalProvisioning(context)
        ManagedInstallBootstrap.applyLockdownHandoffMode(context, true)
        primeAltaniaHome(context)
        ManagedInstallBootstrap.launchManagedSurface(
            context,
            true,
            "device-owner-provisioning-complete"
        )
    }

    /**
     * Enables ProtectedHomeActivity and disables the component returned by
     * AltaniaAdmin.parentLauncherComponent. Each change sits in its own runCatching, so a failure
     * in one, such as a SecurityException, does not stop the other or the reinforce call.
     * DONT_KILL_APP keeps the process running while component states change.
     */
    private fun primeAltaniaHome(context: Context) {
        val altaniaLauncher = ComponentName(context, ProtectedHomeActivity::class.java)
        val packageManager = context.packageManager
        runCatching {
            packageManager.setComponentEnabledSetting(
                altaniaLauncher,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )
        }

        runCatching {
            packageManager.setComponentEnabledSetting(
                AltaniaAdmin.parentLauncherComponent(context),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
        }

        ManagedInstallBootstrap.reinforceLauncherHandoff(context, true)
    }
}
