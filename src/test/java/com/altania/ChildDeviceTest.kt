package com.altania

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.altania.auth.AltaniaFamilyBootstrapClient
import com.altania.standin.FamilyBackendStandIn
import com.google.android.gms.auth.api.signin.StandInSignInActivity
import com.lorriRix.model.AgeBand
import com.lorriRix.model.ChildProfile
import com.lorriRix.model.DeviceRole
import com.lorriRix.model.FamilyGuardState
import com.lorriRix.model.SetupChildDraft
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChildDeviceTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val server = FamilyBackendStandIn().also {
        System.setProperty("altania.backendUrl", "http://127.0.0.1:${it.start()}")
    }
    private val app = ApplicationProvider.getApplicationContext<AltaniaApplication>()
    private val ana = listOf("""{"alg":"none"}""", """{"email":"ana@example.com"}""")
        .joinToString(".", postfix = ".") { Base64.getUrlEncoder().encodeToString(it.toByteArray()) }

    @After
    fun stop() {
        System.clearProperty("altania.backendUrl")
        server.stop()
    }

    private fun launch() = ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun claim(code: String) {
        compose.onNodeWithText("Child Device").performClick()
        compose.onNodeWithText("Continue").performScrollTo().performClick()
        compose.onNodeWithText("Family code").performTextInput(code)
        compose.onNodeWithText("Link tablet").performClick()
    }

    @Test
    fun aChildDeviceClaimsTheParentsCodeAndShowsThatChildsDashboard() {
        val code = runBlocking {
            AltaniaFamilyBootstrapClient.syncHousehold(
                ana, "Rivera", "Ana", "", "1234", AgeBand.KIDS, listOf(SetupChildDraft(name = "Mia"), SetupChildDraft(name = "Leo")),
            )
            AltaniaFamilyBootstrapClient.createDeviceLinkCode(ana, "default").code
        }
        launch().use { _ ->
            claim(code)
            waitForText("Who uses this tablet?")
            compose.onNodeWithText("Leo").performClick()
            compose.onNodeWithText("Finish setup").performClick()
            waitForText("Parent tools")
            compose.onNodeWithText("Leo").assertExists()
            val state = app.repository.state.value
            assertEquals(listOf("Leo"), state.childProfiles.map { it.name })
            assertEquals("Rivera" to "1234", state.householdName to state.parentPin)
            assertTrue(state.isChildTabletInstall && state.backendDeviceId.isNotBlank() && state.deviceControlToken.isNotBlank())
            assertTrue(app.repository.hasStableManagedChildLink(state))
        }
    }

    @Test
    fun aWrongCodeShowsTheServersMessage() {
        launch().use { _ ->
            claim("123456")
            waitForText("That code is not valid. Ask a parent for a new code.")
            assertEquals(false, app.repository.state.value.onboardingComplete)
        }
    }

    @Test
    fun commandsQueuedByTheParentAreRunAndReported() {
        val commands = runBlocking {
            AltaniaFamilyBootstrapClient.syncHousehold(ana, "Rivera", "Ana", "", "1234", AgeBand.KIDS, listOf(SetupChildDraft(name = "Mia")))
            val claim = AltaniaFamilyBootstrapClient.claimChildLinkCode(AltaniaFamilyBootstrapClient.createDeviceLinkCode(ana, "default").code, "STANDARD")
            app.repository.applyClaimedChildLink(claim.normalizeClaimedChildLink(), 0)
            listOf("find_me", "locate", "screenshot_request").map { AltaniaFamilyBootstrapClient.createDeviceControlCommand(ana, claim.deviceId, it).command!! }
        }
        // Find-me rings; locating without the location permission fails; a capture needs someone at the tablet.
        val expected = listOf("completed", "failed", "manual_required")
        launch().use { _ ->
            compose.waitUntil(10_000) {
                expected == commands.map { runBlocking { AltaniaFamilyBootstrapClient.fetchDeviceControlCommand(ana, it.deviceId, it.id) }.command?.status }
            }
        }
    }

    @Test
    fun aTabletThatLostItsParentLinkReconnectsWhenTheParentSignsIn() {
        val deviceId = runBlocking {
            AltaniaFamilyBootstrapClient.syncHousehold(ana, "Rivera", "Ana", "", "1234", AgeBand.KIDS, listOf(SetupChildDraft(name = "Mia")))
            AltaniaFamilyBootstrapClient.claimChildLinkCode(AltaniaFamilyBootstrapClient.createDeviceLinkCode(ana, "default").code, "STANDARD").deviceId
        }
        seedState(app, FamilyGuardState(onboardingComplete = true, deviceRole = DeviceRole.CHILD_DEVICE, backendDeviceId = deviceId))
        launch().use { scenario ->
            compose.onNodeWithText("Reconnect").performClick()
            waitForText("Sign in with the parent's Google account")
            compose.onNodeWithText("Sign in with the parent's Google account").performClick()
            scenario.onActivity { activity ->
                val signIn = shadowOf(activity).nextStartedActivityForResult
                shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, Intent().putExtra(StandInSignInActivity.EXTRA_EMAIL, "ana@example.com"))
            }
            compose.waitUntil(10_000) { compose.onAllNodesWithText("This tablet lost its link to the parent").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("Mia").assertExists()
            assertEquals("Rivera", app.repository.state.value.householdName)
        }
    }

    @Test
    fun theParentsToolsOpenOnlyAfterTheRightPin() {
        seedState(
            app,
            FamilyGuardState(
                onboardingComplete = true, deviceRole = DeviceRole.CHILD_DEVICE, householdName = "Rivera", parentPin = "1234",
                backendDeviceId = "device-1", childProfiles = listOf(ChildProfile(id = "mia", name = "Mia")),
            ),
        )
        launch().use { _ ->
            compose.onNodeWithText("Parent tools").performClick()
            compose.onNodeWithText("PIN").performTextInput("9999")
            compose.onNodeWithText("Unlock").performClick()
            compose.onNodeWithText("Wrong PIN").assertExists()
            compose.onNodeWithText("Lock parent tools").assertDoesNotExist()
            compose.onNodeWithText("PIN").performTextInput("1234")
            compose.onNodeWithText("Unlock").performClick()
            compose.onNodeWithText("Lock parent tools").assertExists()
        }
    }
}
