/*
 * Tests what MainActivity does on launch: a plain launcher start shows the first setup screen, and
 * a setup deep link imports the desktop payload. The launch helper builds either the launcher
 * intent or a VIEW intent for a link limited to this package. It returns the scenario so each test
 * closes it with use. The import test also checks that the imported state is persisted, and the
 * malformed-link test checks that bad input leaves the state unchanged.
 */
package com.altania

import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.lorriRix.data.FamilyGuardRepository
import com.lorriRix.model.AgeBand
import com.lorriRix.model.DesktopSetupPayload
import com.lorriRix.model.SetupChildDraft
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<AltaniaApplication>()

    /**
     * With link null the app starts as from the launcher; otherwise the link is opened inside this
     * package only.
     */
    private fun launch(link: String? = null): ActivityScenario<MainActivity> {
        val intent = if (link == null) {
            app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.packageName)
        }
        return ActivityScenario.launch(intent)
    }

    @Test
    fun startsThroughTheApplicationOnTheFirstSetupScreen() {
        launch().use {
            // A fresh install lands on the welcome screen with the choice between parent and child
            // device.
            compose.onNodeWithText("Welcome to Altania").assertExists()
            compose.onNodeWithText("Parent Device").assertExists()
            compose.onNodeWithText("Child Device").assertExists()
        }
    }

    @Test
    fun deepLinkImportsTheDesktopSetup() {
        val payload = DesktopSetupPayload(
            householdName = "Rivera family",
            parentName = "Ana",
            parentGuardianTwoName = "Luis",
            parentPin = "1357",
            childDrafts = listOf(SetupChildDraft(id = "c1", name = "Mia", ageBand = AgeBand.TWEEN)),
        )
        // NO_WRAP keeps the Base64 on one line, so the payload fits in a single query parameter.
        val encoded = Base64.encodeToString(Gson().toJson(payload).toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        launch("altania://pc-link/setup?setup=$encoded").use {
            val state = app.repository.state.value
            assertEquals("Rivera family", state.householdName)
            assertEquals("Ana" to "Luis", state.parentName to state.parentGuardianTwoName)
            assertEquals(listOf("Mia" to AgeBand.TWEEN), state.childProfiles.map { it.name to it.ageBand })
            // The imported payload is also kept as the pending setup draft, not only copied into
            // the profiles.
            assertEquals("Rivera family", state.pendingSetupDraft?.householdName)
            // A second repository built from the same context reads back the same state, showing
            // the import was persisted.
            assertEquals(state, FamilyGuardRepository(app).state.value)
        }
    }

    @Test
    fun malformedSetupLinkChangesNothing() {
        val before = app.repository.state.value
        // Valid JSON with an age band that does not exist, to check that an unknown enum value is
        // rejected as a whole.
        val unknownAgeBand = """{"householdName":"Rivera family","childDrafts":[{"name":"Mia","ageBand":"ADULT"}]}"""
        // One value is not Base64 JSON at all; the other decodes but fails on the age band.
        for (setup in listOf("not-a-payload", Base64.encodeToString(unknownAgeBand.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP))) {
            launch("altania://pc-link/setup?setup=$setup").use {
                // The app refreshes protectionState in the background; the link changes none of the rest.
                assertEquals(before, app.repository.state.value.copy(protectionState = before.protectionState))
            }
        }
    }
}
