/*
 * Runs a parent's sign-in through StandInSignInActivity, then uses the resulting token against
 * FamilyBackendStandIn. The activity is built from AltaniaGoogleAuth's sign-in intent, an email is
 * typed and the button clicked. The finished activity's result intent and code go to
 * completeSignInFromIntent. The token then syncs a household whose bootstrap is fetched back.
 */
package com.altania.auth

import android.view.ViewGroup
import android.widget.EditText
import com.altania.await
import com.altania.standin.FamilyBackendStandIn
import com.google.android.gms.auth.api.signin.StandInSignInActivity
import com.lorriRix.model.AgeBand
import com.lorriRix.model.SetupChildDraft
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ParentSignInTest {
    private val server = FamilyBackendStandIn()

    @After
    fun stop() {
        System.clearProperty("altania.backendUrl")
        server.stop()
    }

    @Test
    fun parentSignsInWithTheStandInAndLoadsTheirFamilies() {
        // start() returns the port, and the property must be set before any client call.
        System.setProperty("altania.backendUrl", "http://127.0.0.1:${server.start()}")
        val context = RuntimeEnvironment.getApplication()
        val screen = Robolectric.buildActivity(StandInSignInActivity::class.java, AltaniaGoogleAuth.buildSignInIntent(context))
            .setup().get()
        // The activity's layout is one LinearLayout holding a title, the email field and the
        // button, so children 1 and 2 are the field and the button.
        val form = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        (form.getChildAt(1) as EditText).setText("ana@example.com")
        // The click sets RESULT_OK with the email extra and finishes, which the shadow then
        // reports as resultIntent and resultCode.
        form.getChildAt(2).performClick()

        val user = await { AltaniaGoogleAuth.completeSignInFromIntent(context, shadowOf(screen).resultIntent, shadowOf(screen).resultCode) }
        assertEquals("ana@example.com", user.email)
        val token = await { AltaniaGoogleAuth.currentIdToken(forceRefresh = true) }
        await {
            AltaniaFamilyBootstrapClient.syncHousehold(token, "Rivera", "Ana", "", "1234", AgeBand.KIDS, listOf(SetupChildDraft(name = "Mia")))
        }
        val payload = await { AltaniaFamilyBootstrapClient.fetchBootstrap(token) }
        assertEquals("ana@example.com", payload.accountEmail)
        assertEquals(listOf("Rivera"), payload.families.map { it.householdName })
        assertEquals(listOf("Mia"), payload.families.single().children.map { it.name })
        // With a single family, that family is also the active one.
        assertEquals(payload.families.single().id, payload.activeFamilyId)
    }
}
