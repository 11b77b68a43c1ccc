/*
 * Exercises the dashboard's Devices section against a local FamilyBackendStandIn with a signed-in
 * parent. openDevices builds the family on the backend through AltaniaFamilyBootstrapClient and
 * optionally links a child device by creating and claiming a link code. It then seeds the same
 * family into the app state and opens Devices. Checks go through the UI, waiting on semantics text
 * with waitFor, and through direct backend calls. Those calls use either the parent's token or, in
 * childCall, the child device's device-control token. start and stop wrap every test with the
 * server, the backend URL property and the Firebase sign-in.
 */
package com.altania

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.altania.auth.AltaniaFamilyBootstrapClient
import com.altania.auth.ChildLinkClaimPayload
import com.altania.standin.FamilyBackendStandIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.lorriRix.model.AgeBand
import com.lorriRix.model.ChildProfile
import com.lorriRix.model.DeviceRole
import com.lorriRix.model.FamilyGuardState
import com.lorriRix.model.GoogleControlState
import com.lorriRix.model.SetupChildDraft
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Devices section, from MainActivity, on a signed-in parent's dashboard against the family backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ParentDevicesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val backend = FamilyBackendStandIn()
    /**
     * Set in start from the server's actual port, and childCall builds its URLs from it.
     */
    private var port = 0
    private val client = AltaniaFamilyBootstrapClient
    /**
     * An unsigned token made of two base64url JSON parts, a header with alg none and an email
     * claim. They are joined by dots, with a trailing dot for the empty signature. It serves both
     * as the Firebase credential and as the parent's bearer token for client calls.
     */
    private val ana = listOf("""{"alg":"none"}""", """{"email":"ana@example.com"}""")
        .joinToString(".", postfix = ".") { Base64.getUrlEncoder().encodeToString(it.toByteArray()) }

    @Before
    fun start() {
        useAndroidHttp()
        port = backend.start()
        System.setProperty("altania.backendUrl", "http://127.0.0.1:$port")
        // Signs Firebase in with the same token the client calls use, so the app and the test act
        // as one parent.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(ana, null))
    }

    @After
    fun stop() {
        FirebaseAuth.getInstance().signOut()
        System.clearProperty("altania.backendUrl")
        backend.stop()
    }

    /** A family on the backend, the same family set up on this parent device, and the dashboard's Devices section. */
    private fun openDevices(vararg children: String, linkDevice: Boolean = false, block: (ChildLinkClaimPayload?) -> Unit) {
        val claim = runBlocking {
            // The household is created on the backend first, so its family id and child ids come
            // from there.
            client.syncHousehold(ana, "Rivera", "Ana", "", "1234", AgeBand.KIDS, children.map { SetupChildDraft(name = it) })
            // With linkDevice, a link code is made as the parent and claimed at once, which leaves
            // one linked device and hands its claim payload to the block. Otherwise the block gets
            // null.
            if (linkDevice) client.claimChildLinkCode(client.createDeviceLinkCode(ana, "default").code, "STANDARD") else null
        }
        // Reads the family back, so the seeded state carries the backend's family id and child
        // ids.
        val family = runBlocking { client.fetchBootstrap(ana) }.families.single()
        val app = ApplicationProvider.getApplicationContext<AltaniaApplication>()
        seedState(
            app,
            FamilyGuardState(
                onboardingComplete = true, deviceRole = DeviceRole.PARENT_DASHBOARD, householdName = "Rivera",
                activeFamilyId = family.id, parentName = "Ana", parentPin = "1234",
                childProfiles = family.children.map { ChildProfile(id = it.id, name = it.name) },
                googleControl = GoogleControlState(accountEmail = "ana@example.com"),
            ),
        )
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            compose.onNodeWithText("Devices").performScrollTo().performClick()
            block(claim)
        }
    }

    /**
     * Polls the semantics tree for up to 15 seconds. substring defaults to true, so pass false to
     * require an exact match.
     */
    private fun waitFor(text: String, substring: Boolean = true) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun aLinkCodeMadeOnTheDashboardLinksOneChildDeviceOnce() = openDevices("Mia") {
        compose.onNodeWithText("Play Store Install").performScrollTo().performClick()
        compose.onNodeWithText("Get a 6-digit family code").performScrollTo().performClick()
        // The expiry notice shows that the code has arrived.
        waitFor("It expires in")
        // Matches a node whose text is exactly six digits, so the code can be read without knowing
        // it in advance.
        val sixDigits = SemanticsMatcher("six digits") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.matches(Regex("\\d{6}")) }
        }
        val code = compose.onNode(sixDigits).fetchSemanticsNode().config[SemanticsProperties.Text].single().text

        // The first claim links the device to Mia, the only child.
        assertEquals("Mia", runBlocking { client.claimChildLinkCode(code, "STANDARD") }.childName)
        // A second claim with the same code fails. runCatching captures the exception so its
        // message can be compared.
        val again = runCatching { runBlocking { client.claimChildLinkCode(code, "STANDARD") } }.exceptionOrNull()
        assertEquals("That code is not valid. Ask a parent for a new code.", again?.message)
    }

    @Test
    fun childrenChosenForADeviceReachTheBackend() = openDevices("Mia", "Leo", linkDevice = true) {
        // With a linked device, both children start assigned to it.
        waitFor("Children: Mia, Leo")
        compose.onNodeWithText("Children").performScrollTo().performClick()
        compose.onNodeWithText("Leo").performClick()
        compose.onNodeWithText("Save").performClick()
        // Needs an exact match, because "Children: Mia" is also a substring of the old "Children:
        // Mia, Leo".
        waitFor("Children: Mia", substring = false)

        val device = runBlocking { client.fetchBootstrap(ana) }.devices.single()
        // assignedChildren can hold unselected entries, so only those marked selected are
        // compared.
        assertEquals(listOf("Mia"), device.assignedChildren.filter { it.selected }.map { it.name })
    }

    @Test
    fun aLocateRequestEndsWithTheChildDevicesAnswerOrAtTheTimeout() = openDevices("Mia", linkDevice = true) { claim ->
        val token = claim!!.deviceControlToken
        // A background thread acts as the child device. It polls the command queue every 200 ms
        // until the locate request appears, then posts a completed locate result with a location
        // for the first command.
        val childDevice = thread {
            var commands = JSONArray()
            while (commands.length() == 0) {
                Thread.sleep(200)
                commands = JSONObject(childCall("GET", "/device-control/commands", token)).getJSONArray("commands")
            }
            childCall(
                "POST", "/device-control/commands/${commands.getJSONObject(0).getString("id")}", token,
                """{"type":"locate","status":"completed","message":"Located.","reportedAtMs":1,
                   "locationLabel":"Near the park","latitude":52.52,"longitude":13.4,"accuracyMeters":12}""",
            )
        }
        waitFor("Locate")
        compose.onNodeWithText("Locate").performScrollTo().performClick()
        waitFor("Locate: completed")
        // The UI renders the label, the coordinates and the accuracy from the posted result.
        compose.onNodeWithText("Near the park: 52.52, 13.4 ±12 m").assertExists()
        // Joining ensures the answering thread is gone before the second request, which nobody
        // answers.
        childDevice.join()

        compose.onNodeWithText("Locate").performScrollTo().performClick()
        waitFor("Locate: waiting for the device")
        // Advances the main looper's clock by 76 seconds, one past the 75-second limit, so the
        // unanswered request expires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(76))
        waitFor("Locate: expired")
        compose.onNodeWithText("The device did not answer within 75 seconds.").assertExists()
    }

    /** What the child device sends, signed in with its device-control token (from its own thread, as another device). */
    private fun childCall(method: String, path: String, token: String, body: String? = null): String {
        // Calls the server's /api paths directly with HttpURLConnection, outside the app's client,
        // as a separate device would.
        val connection = URL("http://127.0.0.1:$port/api$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        // The bearer device-control token identifies the caller as the child device rather than
        // the parent.
        connection.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        // Reading inputStream sends the request. HttpURLConnection throws here for an error
        // status, which would end the calling thread.
        return connection.inputStream.use { it.readBytes().decodeToString() }
    }
}
