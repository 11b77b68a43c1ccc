/*
 * Checks that a device seeded as a completed parent dashboard opens MainActivity on the dashboard
 * showing the household name. It also checks that tapping the Hardening entry opens that section.
 */
package com.altania

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorriRix.model.DeviceRole
import com.lorriRix.model.FamilyGuardState
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParentDashboardTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun aSetUpParentDeviceOpensTheDashboardAndItsSections() {
        val app = ApplicationProvider.getApplicationContext<AltaniaApplication>()
        seedState(app, FamilyGuardState(onboardingComplete = true, deviceRole = DeviceRole.PARENT_DASHBOARD, householdName = "Rivera family"))
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use { _ ->
            compose.onNodeWithText("Rivera family").assertExists()
            compose.onNodeWithText("Hardening").performScrollTo().performClick()
            // After the tap the text appears twice, so the section's content has appeared next to
            // the entry that was tapped.
            compose.onAllNodesWithText("Hardening").assertCountEquals(2)
        }
    }
}
