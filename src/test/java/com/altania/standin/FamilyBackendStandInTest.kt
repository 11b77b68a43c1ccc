package com.altania.standin

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FamilyBackendStandInTest {
    private val server = FamilyBackendStandIn()
    private val base = "http://127.0.0.1:${server.start()}/api"

    @After
    fun stop() = server.stop()

    private fun token(email: String) = listOf("""{"alg":"none"}""", """{"email":"$email"}""")
        .joinToString(".", postfix = ".") { Base64.getUrlEncoder().encodeToString(it.toByteArray()) }

    private fun call(path: String, body: String? = null, bearer: String? = token("ana@example.com")): Pair<Int, JsonObject> {
        val connection = URL(base + path).openConnection() as HttpURLConnection
        bearer?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        body?.let {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use { out -> out.write(it.toByteArray()) }
        }
        val stream = if (connection.responseCode < 300) connection.inputStream else connection.errorStream
        return connection.responseCode to JsonParser.parseString(stream.reader().readText()).asJsonObject
    }

    private fun newCode() = call("/child-link-codes", """{"familyId":"default"}""").second.get("code").asString

    private fun claim(code: String) = call("/child-link-codes/$code/claim", """{"deviceLabel":"Tab"}""", bearer = null)

    @Test
    fun linkCodesAreClaimedOnceAndExpire() {
        call("/household/sync", """{"familyId":"default","householdName":"Rivera","children":[{"name":"Mia"}]}""")
        val code = newCode()
        val (status, linked) = claim(code)
        assertEquals(200, status)
        assertEquals("Mia", linked.get("childName").asString)
        assertEquals(404, claim(code).first)

        val late = newCode()
        server.clock = { System.currentTimeMillis() + FamilyBackendStandIn.LINK_CODE_LIFETIME_MS }
        assertEquals(410, claim(late).first)
    }

    @Test
    fun callsWithoutAValidTokenOrForAnotherParentsFamilyAreRefused() {
        for (bearer in listOf(null, "not-a-token", token("no-email"))) {
            val (status, reply) = call("//bootstrap", bearer = bearer)
            assertEquals(401, status)
            assertTrue(reply.get("error").asString.isNotBlank())
        }
        call("/household/sync", """{"familyId":"default","householdName":"Rivera"}""")
        val familyId = call("/bootstrap").second.getAsJsonArray("families")[0].asJsonObject.get("id").asString
        val (status, _) = call("/child-link-codes", """{"familyId":"$familyId"}""", bearer = token("eve@example.com"))
        assertEquals(404, status)
    }
}
