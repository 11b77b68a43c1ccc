/*
 * Robolectric tests that drive the child-tablet protection end to end, from the accessibility
 * service to the parent-PIN screens and the device-owner policies. Each test first calls
 * childTablet, which imports a desktop setup payload into the repository; the per-app rules and
 * age band it carries decide every later outcome. foreground then feeds the accessibility service
 * a window change, and the service either opens a session in the policy manager or starts a block,
 * guard or home activity. nextStarted pops those started intents in order, and enterPin types into
 * a labelled field and taps a button on whatever screen ActivityScenario has open.
 */
package com.altania

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.app.admin.PolicyUpdateResult
import android.app.admin.TargetUser
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import android.view.accessibility.AccessibilityEvent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.altania.admin.AltaniaAdmin
import com.altania.launcher.ProtectedHomeActivity
import com.altania.security.AltaniaWatchdogService
import com.altania.security.ProtectionRecoveryActivity
import com.altania.security.RemoveAltaniaActivity
import com.altania.settingsguard.SettingsGuardActivity
import com.google.gson.Gson
import com.lorriRix.model.AgeBand
import com.lorriRix.model.AppAccessCategory
import com.lorriRix.model.DesktopSetupPayload
import com.lorriRix.model.ManagedAppRule
import com.lorriRix.model.QuietHours
import com.lorriRix.model.SetupChildDraft
import com.lorriRix.model.SetupChildSettings
import com.lorriRix.platform.FamilyGuardAccessibilityService
import com.lorriRix.ui.PolicyBlockActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChildTabletProtectionTest {
    /**
     * The rule is empty because each test launches its own activity through ActivityScenario; the
     * rule only finds and drives nodes on the screen that is showing.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * This is a getter, so every use fetches the application again rather than holding a reference
     * across the test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<AltaniaApplication>()
    /**
     * The non-null assertion makes the test fail at once if Robolectric offers no
     * DevicePolicyManager.
     */
    private val dpm get() = app.getSystemService(DevicePolicyManager::class.java)!!
    private val admin get() = AltaniaAdmin.component(app)
    /**
     * Lazy creation means the service is built and its onCreate runs on the first foreground call,
     * after childTablet has imported the rules. One instance then serves every event in the test.
     */
    private val service by lazy { Robolectric.setupService(FamilyGuardAccessibilityService::class.java) }

    /** A child tablet set up from the desktop link, with the PIN 1357 and one child, Mia, without quiet hours. */
    private fun childTablet(ageBand: AgeBand, vararg rules: ManagedAppRule) {
        // Quiet hours are switched off so the time of day cannot refuse an app; the varargs become
        // the child's app rules in the order given.
        val child = SetupChildDraft(id = "c1", name = "Mia", ageBand = ageBand, settings = SetupChildSettings(quietHours = QuietHours(enabled = false), appRules = rules.toList()))
        val payload = DesktopSetupPayload(householdName = "Rivera family", parentPin = "1357", childDrafts = listOf(child))
        // The JSON is encoded URL-safe but without NO_WRAP, so it may contain line breaks. The
        // assertion proves the import accepts that form and returns true.
        assertTrue(app.repository.importDesktopSetupPayload(Base64.encodeToString(Gson().toJson(payload).toByteArray(), Base64.URL_SAFE)))
    }

    private fun foreground(packageName: String) {
        // Only the package name is set on the event; that is the field the service reads to decide
        // what has come to the front.
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).also { it.packageName = packageName })
    }

    /**
     * nextStartedActivity removes the intent it returns from Robolectric's queue and yields null
     * when nothing is left. Calling it twice therefore never sees the same intent again.
     */
    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    private fun enterPin(label: String, pin: String, button: String) {
        // Text replacement clears whatever the field already holds, so a second PIN attempt does
        // not append to the first.
        compose.onNodeWithText(label).performTextReplacement(pin)
        compose.onNodeWithText(button).performClick()
    }

    @Test
    fun blockedAppIsRefusedAndOnlyTheRightPinLetsItThroughUntilTheUnlockExpires() {
        // The TWEEN band with a BLOCKED rule leads to the refusal screen. Compare the KIDS band
        // below, which sends the child home instead.
        childTablet(AgeBand.TWEEN, ManagedAppRule(packageName = "com.game", category = AppAccessCategory.BLOCKED))
        foreground("com.game")
        // A refused app never gets a session, so the policy manager reports no active package.
        assertNull(app.policyManager.activeSessionPackage())
        assertEquals("Game was blocked", app.repository.state.value.alerts.first().title)
        // The block screen is the next started activity; it carries the refused package as an
        // extra so the override applies to that app.
        val block = nextStarted()!!
        assertEquals(PolicyBlockActivity::class.java.name, block.component?.className)
        assertEquals("com.game", block.getStringExtra(PolicyBlockActivity.EXTRA_PACKAGE_NAME))

        ActivityScenario.launch<PolicyBlockActivity>(block).use {
            // A wrong PIN must not record any grace unlock for the child.
            enterPin("Enter parent PIN", "0000", "Use 10-minute parent override")
            assertTrue(app.repository.state.value.activeChild!!.graceUnlocks.isEmpty())
            // The right PIN records the 10-minute override, so the next foreground event for the
            // same package opens a session.
            enterPin("Enter parent PIN", "1357", "Use 10-minute parent override")
        }
        foreground("com.game")
        assertEquals("com.game", app.policyManager.activeSessionPackage())

        // Bringing the app's own package to the front ends the game session, so the next
        // foreground event is judged afresh. The zero-duration grant for the same package leaves
        // no live unlock, and the game is refused again.
        foreground(app.packageName)
        app.repository.grantGraceUnlock("c1", "com.game", 0)
        foreground("com.game")
        assertNull(app.policyManager.activeSessionPackage())
    }

    @Test
    fun inProtectedModeABlockedAppIsSentHomeInstead() {
        // With the KIDS band and no rules, the unlisted game takes the protected-mode path.
        childTablet(AgeBand.KIDS)
        foreground("com.game")
        // In protected mode the service starts MainActivity, not the block screen, and still
        // records exactly one alert.
        assertEquals(MainActivity::class.java.name, nextStarted()?.component?.className)
        assertEquals(1, app.repository.state.value.alerts.size)
    }

    @Test
    fun rewardAppSessionsSpendTheBalanceAndTheAppsDailyLimit() {
        // org.chess is a chore app that earns reward time. com.game spends it and is capped at 900
        // seconds a day.
        childTablet(
            AgeBand.TWEEN,
            ManagedAppRule(packageName = "org.chess", category = AppAccessCategory.CHORE),
            ManagedAppRule(packageName = "com.game", category = AppAccessCategory.REWARD, rewardDailyLimitSeconds = 900),
        )
        foreground("com.game")
        // Before any chore time is earned the balance is empty, so the reward app is refused.
        assertNull(app.policyManager.activeSessionPackage())

        // Here an hour of chore use earns an equal balance of 3600 seconds. The checks below show
        // this: 2700 remains after spending 900.
        app.repository.recordPackageSession("org.chess", "Chess", durationSeconds = 3600, rewardEligibleSeconds = null)
        foreground("com.game")
        assertEquals("com.game", app.policyManager.activeSessionPackage())
        // The remaining time is the smaller of the balance and the app's daily limit: min(3600,
        // 900) = 900.
        assertEquals(900L, app.policyManager.activeTimerSnapshot()?.remainingRewardSeconds)

        foreground(app.packageName)
        // Spending 900 seconds leaves 3600 − 900 = 2700 in the balance but uses up the whole
        // 900-second daily limit. The game is therefore refused even though the balance is not
        // empty.
        app.repository.recordPackageSession("com.game", "Game", durationSeconds = 900, rewardEligibleSeconds = null)
        assertEquals(2700L, app.repository.state.value.activeChild!!.rewardBalanceSeconds)
        foreground("com.game")
        assertNull(app.policyManager.activeSessionPackage())
    }

    @Test
    fun settingsGuardOpensTheTargetOnlyAfterTheRightPin() {
        childTablet(AgeBand.TWEEN)
        // The settings package is not blocked outright; the service starts the PIN guard in front
        // of it.
        foreground("com.android.settings")
        val guard = nextStarted()!!
        assertEquals(SettingsGuardActivity::class.java.name, guard.component?.className)
        ActivityScenario.launch<SettingsGuardActivity>(guard).use {
            // This drains any intent started while the guard launched, so the next null check sees
            // only what the wrong PIN did.
            nextStarted()
            enterPin("Parent PIN", "0000", "Open settings")
            assertNull(nextStarted())
            enterPin("Parent PIN", "1357", "Open settings")
            // Only after the right PIN does the guard start the system settings screen, identified
            // by its action.
            assertEquals(Settings.ACTION_SETTINGS, nextStarted()?.action)
        }
    }

    @Test
    fun protectionRecoveryReleasesTheDeviceOwnerLockOnlyForTheRightPin() {
        childTablet(AgeBand.KIDS)
        // Marking onboarding complete makes MainActivity open the main screen, where the recovery
        // entry sits, rather than setup.
        seedState(app, app.repository.state.value.copy(onboardingComplete = true))
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            compose.onNodeWithText("Protection recovery").performClick()
        }
        // This pops started intents until the recovery screen appears; first throws if the queue
        // runs out without one. Any intents skipped on the way are discarded.
        val recovery = generateSequence { nextStarted() }.first { it.component?.className == ProtectionRecoveryActivity::class.java.name }
        // The app must be the device owner in the shadow DevicePolicyManager, or reassertion could
        // not set lock task features.
        shadowOf(dpm).setDeviceOwner(admin)
        app.repository.reassertDeviceOwnerPolicies("test")
        // After reassertion the lock task allows no features, which is the baseline the PIN must
        // relax.
        assertEquals(DevicePolicyManager.LOCK_TASK_FEATURE_NONE, dpm.getLockTaskFeatures(admin))
        ActivityScenario.launch<ProtectionRecoveryActivity>(recovery).use {
            // Opening the recovery screen starts the watchdog service before any PIN is typed.
            assertEquals(AltaniaWatchdogService::class.java.name, shadowOf(app).nextStartedService.component?.className)
            enterPin("Parent PIN", "0000", "Unlock recovery")
            compose.onNodeWithText("Parent area unlocked").assertDoesNotExist()
            assertFalse(app.repository.parentToolsUnlocked.value)
            // A wrong PIN leaves parent tools locked and the lock task features unchanged.
            assertEquals(DevicePolicyManager.LOCK_TASK_FEATURE_NONE, dpm.getLockTaskFeatures(admin))

            enterPin("Parent PIN", "1357", "Unlock recovery")
            compose.onNodeWithText("Parent area unlocked").assertExists()
            assertTrue(app.repository.parentToolsUnlocked.value)
            // The right PIN sets the LOCK_TASK_FEATURE_HOME bit. The test checks only that bit,
            // not that the features equal it exactly.
            assertTrue(dpm.getLockTaskFeatures(admin) and DevicePolicyManager.LOCK_TASK_FEATURE_HOME != 0)

            // Every step fits on a small screen only by scrolling: Device admin's "Open" asks Android for the admin.
            generateSequence { nextStarted() }.count() // what the screens started before
            compose.onNode(hasText("Open") and hasAnySibling(hasText("Device admin"))).performScrollTo().performClick()
            // The tap must start Android's add-device-admin request, identified by its action.
            assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, nextStarted()?.action)
        }
    }

    @Test
    fun removalReleasesProtectionOnlyForTheRightPin() {
        childTablet(AgeBand.KIDS)
        // This is the app's protected home entry, whose enabled state shows whether removal
        // released protection.
        val home = ComponentName(app, ProtectedHomeActivity::class.java)
        // The app's start sets the launcher entries in the background: let it finish before the test's own change.
        val deadline = System.currentTimeMillis() + 5_000
        // If the deadline passes, the loop simply ends; the test goes on either way. It polls
        // every 10 ms for up to 5 seconds.
        while (app.packageManager.getComponentEnabledSetting(AltaniaAdmin.parentLauncherComponent(app)) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED &&
            System.currentTimeMillis() < deadline
        ) Thread.sleep(10)
        // Enabling the protected home here gives removal something visible to undo. Flags 0 use
        // the package manager's default behaviour.
        app.packageManager.setComponentEnabledSetting(home, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0)
        // Launching for a result lets the test read the code the removal screen finishes with.
        ActivityScenario.launchActivityForResult<RemoveAltaniaActivity>(Intent(app, RemoveAltaniaActivity::class.java)).use { scenario ->
            enterPin("Parent PIN", "0000", "Confirm removal")
            assertFalse(app.repository.parentToolsUnlocked.value)
            // After a wrong PIN the home entry stays enabled and parent tools stay locked.
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(home))

            enterPin("Parent PIN", "1357", "Confirm removal")
            // The right PIN finishes the screen with RESULT_OK; reading result waits for the
            // activity to finish.
            assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
            assertTrue(app.repository.parentToolsUnlocked.value)
            // Removal disables the protected home entry as well as unlocking parent tools.
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(home))
        }
    }

    @Test
    fun policyChangeReassertsTheDeviceOwnerPolicies() {
        childTablet(AgeBand.KIDS)
        shadowOf(dpm).setDeviceOwner(admin)
        // A lock-task policy reported as cleared must cause the receiver to restore the
        // device-owner policies. The bundle is empty, and the target is the local user.
        AltaniaPolicyUpdateReceiver().onPolicyChanged(
            app, "lockTask", Bundle(), TargetUser.LOCAL_USER, PolicyUpdateResult(PolicyUpdateResult.RESULT_POLICY_CLEARED),
        )
        // After restoration the app is the only lock task package, and uninstalling it is blocked.
        assertEquals(listOf(app.packageName), dpm.getLockTaskPackages(admin).toList())
        assertTrue(dpm.isUninstallBlocked(admin, app.packageName))
    }
}
