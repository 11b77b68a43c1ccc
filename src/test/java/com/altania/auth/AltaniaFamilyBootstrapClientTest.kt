/*
 * Checks how AltaniaFamilyBootstrapClient builds its requests and reads its answers, against a
 * local HTTP server the client finds through the altania.backendUrl system property. Each test
 * sets a canned status and body, makes one call, then compares the recorded request line and the
 * parsed payload. The payloads show the client's normalising rules: trimmed emails, PINs cut to
 * digits, and default family ids.
 */
package com.altania.auth

import android.app.Application
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AltaniaFamilyBootstrapClientTest {
    private lateinit var server: HttpServer
    /**
     * Volatile because the server's handler thread reads these while the test thread sets them.
     */
    @Volatile private var status = 200
    @Volatile private var answer = ""
    private val seen = Collections.synchronizedList(mutableListOf<String>())

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, which is read back from server.address below.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            // One line per request with method, path, Authorization header and body; a missing
            // header prints as null.
            seen += "${exchange.requestMethod} ${exchange.requestURI.path} ${exchange.requestHeaders.getFirst("Authorization")} $body"
            val bytes = answer.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // Set after start so the port is known; stopServer clears it before stopping the server.
        System.setProperty("altania.backendUrl", "http://127.0.0.1:${server.address.port}")
    }

    @After
    fun stopServer() {
        System.clearProperty("altania.backendUrl")
        server.stop(0)
    }

    @Test
    fun fetchBootstrapSendsTheTokenAndParsesFamiliesDevicesAndBilling() = runBlocking {
        answer = """{"profile":{"email":" ana@example.org ","displayName":"Ana"},
            "families":[{"id":"fam-1","householdName":"Rivera","parentPin":"12-34 5678",
              "children":[{"id":"c1","name":"Lea","ageBand":"TEEN"},{"name":" "},{"name":"lea","dateOfBirthIso":"2015-01-02"}]}],
            "devices":[{"id":"d1","label":"Tablet","ageBand":"ODD","childName":"Lea"}],
            "billing":{"active":false,"status":"past_due"}}"""
        val payload = AltaniaFamilyBootstrapClient.fetchBootstrap("tok")

        // A GET carries no body, so the line ends with a space after the token.
        assertEquals("GET /familyApi//bootstrap Bearer tok ", seen.single())
        assertEquals("ana@example.org", payload.accountEmail)
        assertEquals("fam-1", payload.activeFamilyId)
        val family = payload.families.single()
        // Non-digits are dropped and the rest is cut to six digits: 12-34 5678 gives 12345678,
        // then 123456.
        assertEquals("123456", family.parentPin)
        // Of the three children, the blank name is dropped and the lower-case duplicate merges
        // into the first entry. The id stays from the first entry, while the name and birth date
        // come from the later one.
        val child = family.children.single()
        assertEquals(listOf("c1", "lea", "2015-01-02"), listOf(child.id, child.name, child.dateOfBirthIso))
        val device = payload.devices.single()
        // A device answer without familyId or status gets default and active.
        assertEquals(listOf("Tablet", "default", "active"), listOf(device.deviceLabel, device.familyId, device.status))
        assertEquals("Lea", device.assignedChildren.single().name)
        assertEquals(listOf(false, "past_due"), listOf(payload.billing.active, payload.billing.status))
    }

    @Test
    fun claimChildLinkCodePostsWithoutTokenAndPicksTheSelectedChild() = runBlocking {
        answer = """{"deviceId":"d9","familyId":"","parentPin":"98 76","installMode":"",
            "availableChildren":[{"name":"Ben","selected":false},{"name":"Cleo","selected":true,"ageBand":"TWEEN"}]}"""
        // Spaces around the code are trimmed before it goes into the path, and the answer's blank
        // installMode falls back to the argument KIOSK.
        val payload = AltaniaFamilyBootstrapClient.claimChildLinkCode(" 123456 ", "KIOSK")

        val request = seen.single()
        // This call sends no Authorization header, which the record shows as null.
        assertTrue(request, request.startsWith("POST /api/child-link-codes/123456/claim null {"))
        assertTrue(request, request.contains("\"appVersion\":\"2.0.63\",\"packageName\":\"family.altania.app\""))
        assertTrue(request, request.contains("\"installMode\":\"KIOSK\""))
        assertEquals(listOf("d9", "default", "9876", "KIOSK"), listOf(payload.deviceId, payload.familyId, payload.parentPin, payload.installMode))
        // The child is taken from the entry marked selected, while both entries stay in
        // availableChildren.
        assertEquals("Cleo", payload.childName)
        assertEquals("TWEEN", payload.ageBand.name)
        assertEquals(2, payload.availableChildren.size)
    }

    @Test
    fun createDeviceLinkCodePostsTheFamilyToTheBackend() = runBlocking {
        answer = """{"code":"654321","expiresAtMs":99,"familyId":"fam-1","ageBand":"KIDS"}"""
        // A blank family id is posted as default.
        val payload = AltaniaFamilyBootstrapClient.createDeviceLinkCode("tok", " ")

        assertEquals("POST /api/child-link-codes Bearer tok {\"familyId\":\"default\"}", seen.single())
        assertEquals(listOf("654321", 99L, "fam-1"), listOf(payload.code, payload.expiresAtMs, payload.familyId))
    }

    @Test
    fun errorAnswersReachTheCallerAsTheServerMessageOrTheFallback() = runBlocking {
        status = 403
        answer = """{"error":"This Google account has no family yet."}"""
        // A 403 whose body has an error field gives that text as the message, for both the token
        // call and the code call.
        assertEquals("This Google account has no family yet.", failure { AltaniaFamilyBootstrapClient.fetchBootstrap("tok") })
        assertEquals("This Google account has no family yet.", failure { AltaniaFamilyBootstrapClient.claimChildLinkCode("1", "") })
        answer = "not json"
        // A body that isn't JSON falls back to the call's own message.
        assertEquals("Altania could not refresh the subscription status yet.", failure { AltaniaFamilyBootstrapClient.fetchBillingStatus("tok") })
    }

    private suspend fun failure(call: suspend () -> Any): String? {
        val error = runCatching { call() }.exceptionOrNull()
        // A call that succeeds leaves error null, so this assertion fails with the text null.
        assertTrue("$error", error is IllegalStateException)
        return error?.message
    }
}
