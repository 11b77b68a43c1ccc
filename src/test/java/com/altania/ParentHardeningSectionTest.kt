/*
 * Checks that the Hardening section lists the protection layers that are still off on this device.
 * It also checks that a layer's Turn on action opens the matching system settings screen.
 * Robolectric shadows mark device admin active and battery optimisation ignored before the
 * parent-dashboard state is seeded and MainActivity launched, so those two layers count as on.
 */
package com.altania

import android.content.ComponentName
import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import android.app.admin.DevicePolicyManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorriRix.model.DeviceRole
import com.lorriRix.model.FamilyGuardState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ParentHardeningSectionTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun theHardeningSectionListsTheLayersThisDeviceHasAndOpensTheirSettings() {
        val app = ApplicationProvider.getApplicationContext<AltaniaApplication>()
        val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Registers DeviceAdminReceiver as an active admin, so the device admin layer reads as on.
        shadowOf(dpm).setActiveAdmin(ComponentName(app, DeviceAdminReceiver::class.java))
        // Exempts the app from battery optimisation.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        seedState(app, FamilyGuardState(onboardingComplete = true, deviceRole = DeviceRole.PARENT_DASHBOARD, householdName = "Rivera"))
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use { _ ->
            compose.onNodeWithText("Hardening").performScrollTo().performClick()
            // Waits up to 10 seconds for the Not hardened label before checking the list.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Not hardened").fetchSemanticsNodes().isNotEmpty() }
            // The layers that are still off are listed; device admin, battery and usage access (allowed by
            // Robolectric's app ops) are on.
            val missing = listOf("Accessibility service", "Display over other apps", "Install updates", "Device owner")
            missing.forEach { compose.onNodeWithText("• $it").assertExists() }
            listOf("Device admin", "Battery optimisation off", "Usage access").forEach { compose.onNodeWithText("• $it").assertDoesNotExist() }

            // The first Turn on belongs to the accessibility service, as the expected settings
            // action below shows.
            compose.onAllNodesWithText("Turn on")[0].performScrollTo().performClick()
            compose.onNodeWithText("Open settings").performClick()
            // nextStartedActivity returns the intent the app started, so no real settings screen
            // is opened.
            assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
        }
    }
}
