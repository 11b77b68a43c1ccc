/*
 * Checks FamilyBackendStandIn's rules through AltaniaFamilyBootstrapClient. Link codes work once
 * and then expire. Calls need a token whose email owns the family.
 */
package com.altania.standin

import com.altania.auth.AltaniaFamilyBootstrapClient
import com.lorriRix.model.AgeBand
import com.lorriRix.model.SetupChildDraft
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FamilyBackendStandInTest {
    /**
     * Started in the initializer, so each test instance has its own server and the URL is set
     * before any test runs.
     */
    private val server = FamilyBackendStandIn().also {
        System.setProperty("altania.backendUrl", "http://127.0.0.1:${it.start()}")
    }
    private val client = AltaniaFamilyBootstrapClient
    private val ana = token("ana@example.com")

    @After
    fun stop() {
        System.clearProperty("altania.backendUrl")
        server.stop()
    }

    /**
     * Builds an unsigned token whose payload holds only the email; token("no-email") gives one
     * whose email has no @.
     */
    private fun token(email: String) = listOf("""{"alg":"none"}""", """{"email":"$email"}""")
        .joinToString(".", postfix = ".") { Base64.getUrlEncoder().encodeToString(it.toByteArray()) }

    private suspend fun failure(call: suspend () -> Any) = runCatching { call() }.exceptionOrNull()?.message

    @Test
    fun linkCodesAreClaimedOnceAndExpire() = runBlocking {
        client.syncHousehold(ana, "Rivera", "Ana", "", "1234", AgeBand.KIDS, listOf(SetupChildDraft(name = "Mia")))
        val code = client.createDeviceLinkCode(ana, "default").code
        assertEquals("Mia", client.claimChildLinkCode(code, "KIOSK").childName)
        // The second claim of the same code is refused.
        assertEquals("That code is not valid. Ask a parent for a new code.", failure { client.claimChildLinkCode(code, "KIOSK") })

        val late = client.createDeviceLinkCode(ana, "default").code
        // The clock jumps a full lifetime ahead, so a code made moments ago is at least that old
        // and counts as expired.
        server.clock = { System.currentTimeMillis() + FamilyBackendStandIn.LINK_CODE_LIFETIME_MS }
        assertEquals("That code has expired. Ask a parent for a new code.", failure { client.claimChildLinkCode(late, "KIOSK") })
    }

    @Test
    fun callsWithoutAValidTokenOrForAnotherParentsFamilyAreRefused() = runBlocking {
        // An empty string, a string with no dots and a token whose email lacks an @ all get the
        // same refusal.
        for (bad in listOf("", "not-a-token", token("no-email"))) {
            assertEquals("Sign in again: the sign-in token is missing or not valid.", failure { client.fetchBootstrap(bad) })
        }
        client.syncHousehold(ana, "Rivera", "Ana", "", "1234", AgeBand.KIDS)
        val familyId = client.fetchBootstrap(ana).activeFamilyId
        val eve = token("eve@example.com")
        // A valid token for an account that doesn't own the family is refused, and the message
        // names the family's id.
        assertEquals("This account has no family $familyId.", failure { client.createDeviceLinkCode(eve, familyId) })
    }
}
