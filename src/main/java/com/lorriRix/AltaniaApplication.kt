/*
 * Sets up app-wide startup work when the process starts. It installs diagnostics, takes a
 * hardening snapshot on the calling thread, and then launches background jobs on its own coroutine
 * scope: launcher component sync, Firebase setup and an optional installed-app scan once the user
 * is unlocked, and a protection-state refresh. The repository is built lazily on first use, and
 * the policy manager is built from that same repository.
 */
package com.lorriRix

import android.app.Application
import com.lorriRix.data.FamilyGuardRepository
import com.lorriRix.platform.FamilyGuardPolicyManager
import com.lorriRix.platform.HardeningInspector
import com.lorriRix.platform.InstalledAppScanner
import com.lorriRix.platform.StartupReadiness
import com.google.firebase.FirebaseApp
import com.altania.diagnostics.AltaniaDiagnosticsReporter
import com.altania.provisioning.ManagedInstallBootstrap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

open class AltaniaApplication : Application() {
    /**
     * SupervisorJob means one failing startup coroutine does not cancel the others on this scope.
     */
    private val startupScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val repository by lazy {
        FamilyGuardRepository(this)
    }

    val policyManager by lazy {
        FamilyGuardPolicyManager(this, repository)
    }

    override fun onCreate() {
        super.onCreate()
        AltaniaDiagnosticsReporter.install(this)
        AltaniaDiagnosticsReporter.recordBreadcrumb(this, "application_on_create")
        // The snapshot is taken before any launch so the coroutine below can pass it to
        // refreshProtectionState.
        val hardeningSnapshot = HardeningInspector.inspect(this)
        // This local flag picks which boolean arguments go to syncLauncherComponents and whether
        // the installed-app scan runs.
        val childManagementEnabled = false
        if (childManagementEnabled) {
            startupScope.launch {
                ManagedInstallBootstrap.syncLauncherComponents(this@AltaniaApplication, true, false)
                ManagedInstallBootstrap.reassertProtectedHomeOwnership(this@AltaniaApplication)
            }
        } else {
            startupScope.launch {
                ManagedInstallBootstrap.syncLauncherComponents(this@AltaniaApplication, false, true)
            }
        }
        // Firebase setup and the app scan run only once StartupReadiness reports the user as
        // unlocked, on the IO dispatcher.
        if (StartupReadiness.isUserUnlocked(this)) {
            startupScope.launch(Dispatchers.IO) {
                // runCatching swallows an initialization failure, so the scan step still runs
                // afterward.
                runCatching {
                    FirebaseApp.initializeApp(this@AltaniaApplication)
                }
                if (childManagementEnabled) {
                    runCatching {
                        repository.refreshInstalledApps(
                            InstalledAppScanner.scan(this@AltaniaApplication)
                        )
                    }
                }
            }
        }
        startupScope.launch {
            repository.refreshProtectionState(hardeningSnapshot)
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Any level at or above TRIM_MEMORY_UI_HIDDEN counts, including the more severe trim
        // levels.
        if (level >= TRIM_MEMORY_UI_HIDDEN) {
            AltaniaDiagnosticsReporter.markUiHidden(this)
        }
    }
}
