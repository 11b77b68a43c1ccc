package com.altania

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
    fun aFindMeCommandQueuedByTheParentIsRunAndReportedCompleted() {
        val command = runBlocking {
            AltaniaFamilyBootstrapClient.syncHousehold(ana, "Rivera", "Ana", "", "1234", AgeBand.KIDS, listOf(SetupChildDraft(name = "Mia")))
            val claim = AltaniaFamilyBootstrapClient.claimChildLinkCode(AltaniaFamilyBootstrapClient.createDeviceLinkCode(ana, "default").code, "STANDARD")
            app.repository.applyClaimedChildLink(claim.normalizeClaimedChildLink(), 0)
            AltaniaFamilyBootstrapClient.createDeviceControlCommand(ana, claim.deviceId, "find_me").command!!
        }
        launch().use { _ ->
            compose.waitUntil(10_000) {
                runBlocking { AltaniaFamilyBootstrapClient.fetchDeviceControlCommand(ana, command.deviceId, command.id) }.command?.status == "completed"
            }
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
