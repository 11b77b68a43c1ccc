/*
 * Tests the parent's About & updates section against local servers: update checks, a diagnostics
 * upload and the billing status. The family backend server starts when the test instance is built,
 * and its address is published before the application is fetched. The update server starts only in
 * the test that needs it, which then re-points the backend address to it. openAbout seeds a parent
 * dashboard and opens the section, and every test signs out and stops the servers afterwards.
 */
package com.altania

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.altania.standin.FamilyBackendStandIn
import com.altania.standin.UpdateServerStandIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.FirebaseDatabase
import com.lorriRix.model.DeviceRole
import com.lorriRix.model.FamilyGuardState
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParentAboutSectionTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Started at construction, so the backend address is set before the app below is first used.
     */
    private val server = FamilyBackendStandIn().also {
        System.setProperty("altania.backendUrl", "http://127.0.0.1:${it.start()}")
    }
    /**
     * Not started here; only the update test starts it.
     */
    private val updates = UpdateServerStandIn()
    private val app = ApplicationProvider.getApplicationContext<AltaniaApplication>()

    /**
     * Stopping a server that was never started is assumed to be harmless, since the update server
     * is stopped after every test.
     */
    @After
    fun stop() {
        updates.stop()
        FirebaseAuth.getInstance().signOut()
        System.clearProperty("altania.backendUrl")
        server.stop()
    }

    /**
     * Builds a JWT-shaped token from two URL-safe Base64 JSON parts and an empty third part; the
     * second carries the email claim. Firebase signs in with it as a Google ID token.
     */
    private fun signIn() {
        val token = listOf("""{"alg":"none"}""", """{"email":"ana@example.com"}""")
            .joinToString(".", postfix = ".") { Base64.getUrlEncoder().encodeToString(it.toByteArray()) }
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(token, null))
    }

    private fun openAbout(): ActivityScenario<MainActivity> {
        // A finished parent dashboard, so the About entry is on the main screen.
        seedState(app, FamilyGuardState(onboardingComplete = true, deviceRole = DeviceRole.PARENT_DASHBOARD, householdName = "Rivera"))
        return ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).also {
            compose.onNodeWithText("About & updates").performScrollTo().performClick()
        }
    }

    /**
     * Scrolls first because the target may sit below the fold of the default screen.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * With substring true, any text containing the value counts; this polls for up to 15 seconds.
     */
    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Lowercase hex of the SHA-256 digest, two characters per byte.
     */
    private fun hex(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Replaces both files the update check reads: the checksum of the latest release, with its
     * "SHA256 hex:" prefix, and the version JSON with its name, code and label.
     */
    private fun serve(checksumHex: String, versionCode: Int) {
        updates.files["downloads/altania-latest-release.sha256.txt"] = "SHA256 hex: $checksumHex\n".toByteArray()
        updates.files["app-version.json"] = """{"name":"2.0.64","code":$versionCode,"label":"Altania 2.0.64"}""".toByteArray()
    }

    @Test
    fun anUpdateIsReportedOnlyWhenTheServersBuildDiffersAndIsNewer() {
        // This is the checksum of the installed APK, so serving it makes the server's build match
        // this one.
        val installed = hex(File(app.packageCodePath).readBytes())
        // Overrides the address set at construction so update requests reach this server. It must
        // happen before the screen opens.
        System.setProperty("altania.backendUrl", "http://127.0.0.1:${updates.start()}")
        openAbout().use { _ ->
            serve(installed, 206)
            tap("Check for updates")
            waitForText("Altania is up to date.")

            serve(hex("another build".toByteArray()), 206)
            tap("Check for updates")
            // A different checksum with code 206 counts as newer, so an update is offered.
            waitForText("Update available: Altania 2.0.64")
            compose.onNodeWithText("Install update").assertExists()

            // A different checksum with code 205 is not newer than the installed build, so nothing
            // is offered.
            serve(hex("another build".toByteArray()), 205)
            tap("Check for updates")
            waitForText("Altania is up to date.")
        }
    }

    @Test
    fun aDiagnosticsSnapshotIsUploadedToTheDatabase() {
        signIn()
        openAbout().use { _ ->
            tap("Testing diagnostics")
            tap("Send diagnostic reports")
            tap("Send snapshot")
            compose.waitUntil(15_000) {
                // The diagnostics sit under a per-user key formed from the signed-in email. The
                // wait ends once any device entry there holds a report of type manual_snapshot.
                val diagnostics = FirebaseDatabase.getInstance("https://diagnostics-db.example/").root.path("v1", "users", "ana-example-com", "diagnostics")
                diagnostics?.values.orEmpty().any { device ->
                    (device as Map<*, *>).path("reports")?.values.orEmpty().any { (it as Map<*, *>)["type"] == "manual_snapshot" }
                }
            }
        }
    }

    @Test
    fun billingStaysUnpaidWithoutPlayStoreOrAnAcceptedCode() {
        signIn()
        openAbout().use { _ ->
            tap("Subscribe with Google Play")
            // Without the Play Store, subscribing only reports that billing is not ready.
            waitForText("Google Play billing is not ready yet", substring = true)

            compose.onNodeWithText("Discount code").performScrollTo().performTextInput("FREEMONTH")
            tap("Apply code")
            // The code is refused, so applying it cannot activate billing.
            waitForText("This local stand-in accepts no discount codes.")

            tap("Refresh status")
            waitForText("Not subscribed")
            assertFalse(app.repository.state.value.billing.active)
            // After a refresh the stored billing stays inactive, with the status text "inactive".
            assertEquals("inactive", app.repository.state.value.billing.status)
        }
    }
}
