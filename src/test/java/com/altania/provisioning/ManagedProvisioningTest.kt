/*
 * Drives the managed-provisioning handoff end to end. FamilyBackendStandIn gets a household and a
 * managed device, and the device's QR code JSON yields the admin extras. Those extras reach
 * ProvisioningSuccessActivity or SetupGatewayActivity, or managed restrictions. Each activity
 * starts the next after a delay, so nextStarted advances the main looper's clock and pops the next
 * started intent, which the test then launches itself. The last test answers every fetch with 404
 * and checks that the gateway keeps the saved state and offers a retry.
 */
package com.altania.provisioning

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.content.RestrictionsManager
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.altania.AltaniaApplication
import com.altania.MainActivity
import com.altania.auth.AltaniaFamilyBootstrapClient
import com.altania.standin.FamilyBackendStandIn
import com.google.gson.JsonParser
import com.lorriRix.model.AgeBand
import com.lorriRix.model.SetupChildDraft
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Base64
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ManagedProvisioningTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter rather than a stored value, since Robolectric gives each test its own application.
     */
    private val app get() = ApplicationProvider.getApplicationContext<AltaniaApplication>()
    private val backend = FamilyBackendStandIn()

    @After
    fun stop() {
        System.clearProperty("altania.backendUrl")
        backend.stop()
    }

    private fun adminExtras(vararg values: Pair<String, String>) =
        Intent().putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, Bundle().apply { values.forEach { putString(it.first, it.second) } })

    /** Lets the main looper's clock run (the activities wait with delay) until one starts another activity. */
    private fun nextStarted(): Intent {
        // 600 rounds of 50 ms allow up to 30 s of looper time. nextStartedActivity removes what it
        // returns, so each call yields a later start.
        repeat(600) {
            shadowOf(app).nextStartedActivity?.let { return it }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        error("No activity was started")
    }

    /** Ana's family with Mia on the backend stand-in: the admin extras of the QR code for Mia's tablet. */
    private fun provisionedTabletExtras(): List<Pair<String, String>> {
        System.setProperty("altania.backendUrl", "http://127.0.0.1:${backend.start()}")
        // An unsigned header.payload. token carrying only the email, with nothing after the last
        // dot.
        val ana = listOf("""{"alg":"none"}""", """{"email":"ana@example.com"}""")
            .joinToString(".", postfix = ".") { Base64.getUrlEncoder().encodeToString(it.toByteArray()) }
        val mia = SetupChildDraft(name = "Mia", ageBand = AgeBand.TWEEN)
        val qr = runBlocking {
            // The order matters: the household must exist before its id can be fetched and a
            // device created in it.
            AltaniaFamilyBootstrapClient.syncHousehold(ana, "Rivera family", "Ana", "Luis", "1357", AgeBand.KIDS, listOf(mia))
            val familyId = AltaniaFamilyBootstrapClient.fetchBootstrap(ana).activeFamilyId
            AltaniaFamilyBootstrapClient.createManagedProvisioningDevice(ana, familyId, "Rivera family", "Ana", "Luis", "1357", "Mia's tablet", listOf(mia))
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        // Every value in the admin-extras object is read with asString, so each must be a JSON
        // primitive.
        return JsonParser.parseString(qr.qrCode).asJsonObject
            .getAsJsonObject(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE).entrySet()
            .map { it.key to it.value.asString }
    }

    @Test
    fun provisioningExtrasLeadThroughTheGatewayToTheImportedChildSetup() {
        val extras = provisionedTabletExtras()

        // This is the action the system sends when provisioning completes, with the admin extras
        // attached.
        val success = adminExtras(*extras.toTypedArray()).setClass(app, ProvisioningSuccessActivity::class.java)
            .setAction(DevicePolicyManager.ACTION_PROVISIONING_SUCCESSFUL)
        ActivityScenario.launch<ProvisioningSuccessActivity>(success).use {
            val gateway = nextStarted()
            assertEquals(SetupGatewayActivity::class.java.name, gateway.component?.className)
            // Launched and closed at once; the intent the gateway starts is picked up by the next
            // nextStarted call.
            ActivityScenario.launch<SetupGatewayActivity>(gateway).close()
        }
        val childSetup = nextStarted()
        assertEquals(MainActivity::class.java.name, childSetup.component?.className)
        val state = app.repository.state.value
        // The household and the child with its age band are already in the repository before
        // MainActivity is shown.
        assertEquals("Rivera family" to listOf("Mia" to AgeBand.TWEEN), state.householdName to state.childProfiles.map { it.name to it.ageBand })
        ActivityScenario.launch<MainActivity>(childSetup).use {
            compose.onNodeWithText("Setting up for Ana and Luis: Mia in Rivera family.").assertExists()
        }
    }

    @Test
    fun aSetupTokenGivenOnlyByManagedRestrictionsIsFetchedAndImported() {
        // getValue fails the test if the QR code held no setupToken.
        val token = provisionedTabletExtras().toMap().getValue("setupToken")
        shadowOf(app.getSystemService(RestrictionsManager::class.java)).setApplicationRestrictions(Bundle().apply { putString("setupToken", token) })
        // Launched with no extras, so the token can come only from the restrictions set above.
        ActivityScenario.launch<SetupGatewayActivity>(Intent(app, SetupGatewayActivity::class.java)).use {
            assertEquals(MainActivity::class.java.name, nextStarted().component?.className)
        }
        assertEquals("Rivera family", app.repository.state.value.householdName)
    }

    /**
     * fetchSemanticsNodes returns the matches without asserting, so this works as a polling check.
     */
    private fun retryShown() = compose.onAllNodesWithText("Retry managed handoff").fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aSeedTheServerDoesNotKnowLeavesTheStateAndShowsTheRecoveryWhoseRetryFetchesAgain() {
        val fetched = Collections.synchronizedList(mutableListOf<String>())
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Every request gets 404 with no body (length -1), and its path is kept so the test
            // can count fetches.
            createContext("/") { exchange -> exchange.use { fetched += it.requestURI.path; it.sendResponseHeaders(404, -1) } }
            start()
        }
        System.setProperty("altania.backendUrl", "http://127.0.0.1:${server.address.port}")
        val before = app.repository.state.value
        val gateway = adminExtras("setupToken" to "unknown-token", "installMode" to "KIOSK").setClass(app, SetupGatewayActivity::class.java)
        try {
            ActivityScenario.launch<SetupGatewayActivity>(gateway).use {
                compose.waitUntil(5_000) { retryShown() }
                compose.onNodeWithText("Retry managed handoff").performClick()
                // Two fetches are expected, one on launch and one from Retry, and Retry must be
                // shown again afterwards.
                compose.waitUntil(5_000) { fetched.size == 2 && retryShown() }
                assertEquals(List(2) { "/api/provisioning/setup-seed/unknown-token" }, fetched)
                // The failed fetches leave the repository's state as it was.
                assertEquals(before, app.repository.state.value)
            }
        } finally {
            // Stopped in finally because @After does not cover this server.
            server.stop(0)
        }
    }
}
