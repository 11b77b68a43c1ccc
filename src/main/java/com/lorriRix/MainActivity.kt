/*
 * Hosts the app's single Compose screen and keeps the window, keyguard and lock-task state in line
 * with the device's protection state. While the user profile is still locked it shows only a
 * bootstrap screen, polling until unlock. After that, each change in role or protection re-runs a
 * check through HardeningInspector, copies any difference into the repository, and passes the
 * result to applyChildLockdownUi. That method compares its arguments with the last ones it applied
 * to decide how much window work to redo. Deep links, managed-provisioning seed import, update
 * checks and slow launch or resume timing are handled on create, new intent, resume and focus.
 */
package com.lorriRix

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.app.KeyguardManager
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.ComponentActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.lorriRix.platform.HardeningInspector
import com.lorriRix.platform.StartupReadiness
import com.lorriRix.ui.AltaniaApp
import com.lorriRix.ui.theme.AltaniaTheme
import com.altania.diagnostics.AltaniaDiagnosticsReporter
import com.altania.updates.AltaniaAppUpdateManager
import com.altania.normalmode.NormalModeCoordinator
import com.altania.provisioning.ManagedInstallBootstrap
import com.altania.provisioning.ManagedProvisioningSetup
import com.altania.provisioning.ProvisioningBootstrapScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

open class MainActivity : ComponentActivity() {
    /**
     * The three lastApplied fields hold the arguments of the previous applyChildLockdownUi call;
     * they start null, so the first call always counts as a change.
     */
    private var lastAppliedChildMode: Boolean? = null
    private var lastAppliedKioskPrivilegesAvailable: Boolean? = null
    private var lastAppliedPersistentHome: Boolean? = null
    /**
     * Mirrors the last childMode passed to applyChildLockdownUi; when true, regaining window focus
     * re-runs the protection sync.
     */
    private var childLockdownUiEnabled: Boolean = false
    /**
     * Makes the slow-launch check run at most once for each activity instance.
     */
    private var firstInteractiveFrameSeen: Boolean = false
    private var appLaunchStartedAtMs: Long = 0L
    /**
     * A value of 0 means no resume is waiting to be timed by onWindowFocusChanged.
     */
    private var resumeStartedAtMs: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        // Taken before super.onCreate so the launch duration also covers framework setup.
        appLaunchStartedAtMs = SystemClock.elapsedRealtime()
        super.onCreate(savedInstanceState)
        AltaniaDiagnosticsReporter.recordBreadcrumb(
            context = this,
            event = "main_activity_create",
            detail = if (savedInstanceState == null) "fresh" else "restored",
        )
        // A deep link in the launching intent is imported before any UI is composed.
        processIntent(intent)
        refreshManagedProvisioningSeed()
        enableEdgeToEdge()
        configureWindowChrome()
        setContent {
            val app = altaniaApplication()
            // Polls every 500 ms only while the profile is locked; once true, the loop ends and
            // the value never returns to false.
            val isUserUnlocked by produceState(
                initialValue = StartupReadiness.isUserUnlocked(this),
            ) {
                while (!value) {
                    delay(500)
                    value = StartupReadiness.isUserUnlocked(this@MainActivity)
                }
            }
            val state by app.repository.state.collectAsStateWithLifecycle()
            val themeMode by app.repository.themeMode.collectAsStateWithLifecycle()
            val parentToolsUnlocked by app.repository.parentToolsUnlocked.collectAsStateWithLifecycle()
            LaunchedEffect(
                isUserUnlocked,
                state.onboardingComplete,
                state.installMode,
                state.managedProvisioningActive,
                state.pendingSetupDraft,
                state.protectionState.deviceOwnerEnabled,
            ) {
            }
            // Restarts whenever unlock state, role, protection state or parent tools change, and
            // does nothing until the profile is unlocked.
            LaunchedEffect(isUserUnlocked, state.deviceRole, state.protectionState, parentToolsUnlocked) {
                if (!isUserUnlocked) return@LaunchedEffect
                val inspectedProtection = HardeningInspector.inspect(this@MainActivity)
                // Writing only on a difference matters because protectionState is a key of this
                // effect: each refresh relaunches it, and the equality check stops the cycle once
                // the stored state matches the inspection.
                if (state.protectionState != inspectedProtection) {
                    app.repository.refreshProtectionState(inspectedProtection)
                }
                NormalModeCoordinator.currentMode(app.repository.state.value)
                applyChildLockdownUi(
                    childMode = false,
                    kioskPrivilegesAvailable = false,
                    keepPersistentHome = state.isChildTabletInstall,
                )
            }
            AltaniaTheme(
                palette = state.themePalette,
                themeMode = themeMode,
            ) {
                // Before unlock, only the bootstrap screen is shown and AltaniaApp is never
                // composed.
                if (!isUserUnlocked) {
                    ProvisioningBootstrapScreen()
                    return@AltaniaTheme
                }
                AltaniaApp(
                    application = app,
                    onParentPinVerified = ::onParentPinVerified,
                )
            }
        }
    }

    private fun applyChildModeHandoff() {
    }

    private fun applyChildModeRestrictions() {
    }

    /**
     * Runs on create and on every resume. The payload is cached before the import step runs,
     * inside one coroutine tied to the activity lifecycle.
     */
    private fun refreshManagedProvisioningSeed() {
        lifecycleScope.launch {
            ManagedProvisioningSetup.ensureSeedPayloadCached(this@MainActivity)
            ManagedProvisioningSetup.importSeedIfNeeded(
                context = this@MainActivity,
                repository = altaniaApplication().repository,
            )
        }
    }

    private fun altaniaApplication(): AltaniaApplication {
        // Throws ClassCastException if the process's application object is not AltaniaApplication.
        return application as AltaniaApplication
    }

    /**
     * Passed to the UI as the PIN result callback. Success opens parent access and dismisses the
     * keyguard; failure hands back to child mode.
     */
    private fun onParentPinVerified(successful: Boolean) {
        AltaniaDiagnosticsReporter.recordBreadcrumb(
            context = this,
            event = "parent_pin_verified",
            attributes = mapOf("success" to successful),
        )
        if (successful) {
            applyParentAccessMode(
                keepPersistentHome = altaniaApplication().repository.state.value.isChildTabletInstall,
            )
            dismissKeyguardForParentAccess()
        } else {
            applyChildModeHandoff()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the new one, not the launch
        // intent.
        setIntent(intent)
        processIntent(intent)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            val focusedAtMs = SystemClock.elapsedRealtime()
            if (!firstInteractiveFrameSeen) {
                // Clamped at 0 against a negative difference. Example: start at 10_000 ms and
                // focus at 13_200 ms gives 3_200, which is at least 3_000, so a slow launch is
                // recorded.
                val launchDuration = (focusedAtMs - appLaunchStartedAtMs).coerceAtLeast(0L)
                if (launchDuration >= 3_000L) {
                    AltaniaDiagnosticsReporter.recordSlowLaunch(
                        context = this,
                        durationMs = launchDuration,
                        entryPoint = "main-activity",
                    )
                }
                firstInteractiveFrameSeen = true
            }
            // Only times a resume that onResume stamped. Example: a resume at 50_000 and focus at
            // 52_600 gives 2_600, which is recorded. Resetting to 0 stops later focus changes
            // without a resume from being timed.
            if (resumeStartedAtMs > 0L) {
                val resumeDuration = (focusedAtMs - resumeStartedAtMs).coerceAtLeast(0L)
                if (resumeDuration >= 2_500L) {
                    AltaniaDiagnosticsReporter.recordSlowResume(
                        context = this,
                        durationMs = resumeDuration,
                        entryPoint = "window-focus",
                    )
                }
                resumeStartedAtMs = 0L
            }
            if (childLockdownUiEnabled) {
                reapplyChildLockdownFromState()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        resumeStartedAtMs = SystemClock.elapsedRealtime()
        AltaniaDiagnosticsReporter.recordBreadcrumb(
            context = this,
            event = "main_activity_resume",
        )
        AltaniaDiagnosticsReporter.flushPending(
            context = this,
            reason = "activity-resume",
        )
        // The update check runs in a coroutine so onResume returns without waiting for it.
        lifecycleScope.launch { AltaniaAppUpdateManager.maybeAutoUpdate(this@MainActivity) }
        altaniaApplication()
        refreshManagedProvisioningSeed()
        // Re-inspects protection on every resume, because settings may have changed while the
        // activity was in the background.
        syncProtectionStateAndApplyLockdown()
    }

    private fun processIntent(intent: Intent?) {
        if (intent?.action != Intent.ACTION_VIEW) {
            return
        }
        val data: Uri = intent.data ?: return
        // Accepts only the exact scheme, host and path; any other VIEW link is ignored.
        if (data.scheme != "altania" || data.host != "pc-link" || data.path != "/setup") {
            return
        }
        val repository = altaniaApplication().repository
        // Each query parameter is handled on its own: an absent or blank one is skipped, and one
        // link may carry both a setup payload and a pairing code.
        data.getQueryParameter("setup")
            ?.takeIf { it.isNotBlank() }
            ?.let { encodedSetup -> repository.importDesktopSetupPayload(encodedSetup) }
        data.getQueryParameter("code")
            ?.takeIf { it.isNotBlank() }
            ?.let { pairingCode -> repository.importPairingCode(pairingCode) }
    }

    internal fun applyChildLockdownUi(
        childMode: Boolean,
        kioskPrivilegesAvailable: Boolean,
        keepPersistentHome: Boolean,
    ) {
        // True if any argument differs from the previous call, including the first call, when all
        // stored values are null.
        val shouldReapplyRestrictions =
            childMode != lastAppliedChildMode ||
                kioskPrivilegesAvailable != lastAppliedKioskPrivilegesAvailable ||
                keepPersistentHome != lastAppliedPersistentHome
        // Updated on every call, so onWindowFocusChanged sees the latest mode.
        childLockdownUiEnabled = childMode

        if (childMode) {
            hideSystemBars()
            if (shouldReapplyRestrictions) {
                applyChildModeRestrictions()
            }
            // Lock task starts only when the caller reports kiosk privileges and the managed
            // install also permits lock task; any exception from startLockTask is ignored.
            if (kioskPrivilegesAvailable && ManagedInstallBootstrap.isManagedLockTaskPermitted(this)) {
                runCatching { startLockTask() }
            }
        } else {
            showSystemBars()
            // Any exception from stopLockTask is ignored, so leaving child mode goes on even if
            // lock task cannot be stopped.
            runCatching { stopLockTask() }
            // A changed argument takes the full parent-access path; otherwise only the keyguard
            // dismissal is repeated.
            if (shouldReapplyRestrictions) {
                applyParentAccessMode(keepPersistentHome)
            } else {
                dismissKeyguardForParentAccess()
            }
        }

        // Stored after the window work so the next call compares against what was actually
        // applied.
        lastAppliedChildMode = childMode
        lastAppliedKioskPrivilegesAvailable = kioskPrivilegesAvailable
        lastAppliedPersistentHome = keepPersistentHome
    }

    private fun applyParentAccessMode(keepPersistentHome: Boolean = false) {
        dismissKeyguardForParentAccess()
    }

    @Suppress("DEPRECATION")
    private fun hideSystemBars() {
        configureWindowChrome()
        // Sets the legacy visibility flags and also hides the bars through the insets controller,
        // so both mechanisms ask for immersive full screen.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        WindowInsetsControllerCompat(window, window.decorView).hide(
            WindowInsetsCompat.Type.systemBars(),
        )
    }

    @Suppress("DEPRECATION")
    private fun showSystemBars() {
        configureWindowChrome()
        // Clears every flag except LAYOUT_STABLE, undoing the immersive flags set by
        // hideSystemBars.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        WindowInsetsControllerCompat(window, window.decorView).show(
            WindowInsetsCompat.Type.systemBars(),
        )
    }

    @Suppress("DEPRECATION")
    private fun configureWindowChrome() {
        val attributes = window.attributes
        // Assigns window.attributes only when the cutout mode differs, so repeated calls from hide
        // and show do not push a layout update each time.
        if (attributes.layoutInDisplayCutoutMode != WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES) {
            attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = attributes
        }
        // Transparent bars with contrast enforcement turned off let the edge-to-edge content draw
        // behind the system bars.
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        window.isStatusBarContrastEnforced = false
        window.isNavigationBarContrastEnforced = false
    }

    private fun reapplyChildLockdownFromState() {
        syncProtectionStateAndApplyLockdown()
    }

    private fun syncProtectionStateAndApplyLockdown() {
        val repository = altaniaApplication().repository
        val protectionState = HardeningInspector.inspect(this)
        // Re-read after a refresh, so the lockdown call below works from the updated protection
        // state and not the stale snapshot.
        var currentState = repository.state.value
        if (currentState.protectionState != protectionState) {
            repository.refreshProtectionState(protectionState)
            currentState = repository.state.value
        }
        NormalModeCoordinator.currentMode(currentState)
        applyChildLockdownUi(
            childMode = false,
            kioskPrivilegesAvailable = false,
            keepPersistentHome = currentState.isChildTabletInstall,
        )
    }

    private fun dismissKeyguardForParentAccess() {
        // Returns without action if the keyguard service is unavailable or the keyguard is not
        // locked.
        val keyguardManager = getSystemService(KeyguardManager::class.java) ?: return
        if (!keyguardManager.isKeyguardLocked) {
            return
        }
        runCatching {
            // Asks the system to dismiss the keyguard with no result callback; any exception is
            // ignored.
            keyguardManager.requestDismissKeyguard(this, null)
        }
    }
}
