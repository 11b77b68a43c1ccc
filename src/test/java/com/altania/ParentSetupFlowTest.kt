/*
 * Walks the parent's first-run setup through MainActivity against a local FamilyBackendStandIn. It
 * checks what setup leaves in the app state, on the backend and in the Firebase registry.
 * setUpFamily taps through role choice, Google sign-in (answered by signInAs), the household and
 * two children, and returns once the backend's family id is in the state. The tests then exercise
 * the dashboard's look picker, the parent PIN change and parent invites. Each test starts signed
 * out with a fresh server on the backend URL property, and both are cleared afterwards.
 */
package com.altania

import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.altania.auth.AltaniaFamilyBootstrapClient
import com.altania.auth.AltaniaGoogleAuth
import com.altania.standin.FamilyBackendStandIn
import com.google.android.gms.auth.api.signin.StandInSignInActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.installations.FirebaseInstallations
import com.lorriRix.data.FamilyGuardRepository
import com.lorriRix.model.AgeBand
import com.lorriRix.model.ChildDashboardLayout
import com.lorriRix.model.DeviceRole
import com.lorriRix.model.FamilyGuardState
import com.lorriRix.model.ThemePalettePreset
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ParentSetupFlowTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val server = FamilyBackendStandIn()
    /**
     * A getter, so each use fetches the application context again.
     */
    private val app get() = ApplicationProvider.getApplicationContext<AltaniaApplication>()

    @Before
    fun startBackend() {
        // Signs out first so that setup's sign-in starts from no account.
        FirebaseAuth.getInstance().signOut()
        System.setProperty("altania.backendUrl", "http://127.0.0.1:${server.start()}")
    }

    @After
    fun stopBackend() {
        System.clearProperty("altania.backendUrl")
        server.stop()
    }

    @Test
    fun aNewParentSetsUpAFamilyWithTwoChildrenAndLandsOnTheDashboard() {
        launch().use { scenario ->
            setUpFamily(scenario)
            compose.onNodeWithText("Set up the child device").assertExists()
            // A separate FamilyGuardRepository instance is checked for the role and for the
            // children with their age bands.
            val saved = FamilyGuardRepository(app).state.value
            assertEquals(DeviceRole.PARENT_DASHBOARD, saved.deviceRole)
            assertEquals(listOf("Mia" to AgeBand.KIDS, "Leo" to AgeBand.TWEEN), saved.childProfiles.map { it.name to it.ageBand })
            // The backend family must share the local family id and hold the household name and
            // PIN entered during setup.
            val family = backendFamily()
            assertEquals(saved.activeFamilyId, family.id)
            assertEquals("Rivera family" to "1357", family.householdName to family.parentPin)
            assertEquals(listOf("Mia", "Leo"), family.children.map { it.name })

            // This phone registered as the parent's device under its installation id, with the backend and in the database.
            val installationId = FirebaseInstallations.getInstance().id.result
            assertEquals(setOf(installationId), server.parentDevices("ana@example.com").keys)
            val registry = FirebaseDatabase.getInstance("https://project-placeholder-default-rtdb.example/").root
            assertEquals("PARENT_DEVICE", registry.path("v1", "users", "ana-example-com", "devices", installationId)?.get("deviceType"))
        }
    }

    @Test
    fun aChildsDashboardLookIsChosenForThatChildOnly() {
        // Mia's entry is the look chosen below. Leo's entry must stay as it is, unaffected by
        // choices made for Mia.
        val looks = listOf(
            "Mia" to (ChildDashboardLayout.PLAYFUL_COLORFUL to ThemePalettePreset.ROSE),
            "Leo" to (ChildDashboardLayout.SLEEK_DARK to ThemePalettePreset.SKY),
        )
        launch().use { scenario ->
            setUpFamily(scenario)
            // Mia is the selected child after setup, so the look choices below apply to her.
            compose.onNodeWithText("Mia (selected)").assertExists()
            compose.onNodeWithText("Playful Colorful").performScrollTo().performClick()
            compose.onNodeWithText("Rose").performScrollTo().performClick()
            compose.onNodeWithText("Dashboard: Playful Colorful / Rose").assertExists()
            // Waits until the backend holds both children's looks, which also confirms that Leo's
            // look did not change along with Mia's.
            compose.eventually {
                backendFamily().children.map { it.name to (it.settings?.dashboardLayout to it.settings?.dashboardPalette) } == looks
            }
        }
        // Read after the activity has closed, so it holds the state the UI left.
        val saved = FamilyGuardRepository(app).state.value
        assertEquals(looks, saved.childProfiles.map { it.name to (it.dashboardLayout to it.dashboardPalette) })
        // Mia's tablet draws her dashboard with the playful layout.
        seedState(app, saved.copy(deviceRole = DeviceRole.CHILD_DEVICE, installedDeviceRole = DeviceRole.CHILD_DEVICE))
        // Relaunching in the child role shows the playful layout in the household header.
        launch().use { compose.onNodeWithText("Rivera family · Playful dashboard").assertExists() }
    }

    @Test
    fun aWrongPinIsRefusedWhereThePinIsConfirmed() {
        // Seeds a completed setup with PIN 1357 rather than running the flow.
        seedState(app, FamilyGuardState(onboardingComplete = true, deviceRole = DeviceRole.PARENT_DASHBOARD, householdName = "Rivera family", parentPin = "1357"))
        launch().use {
            compose.onNodeWithText("Change parent PIN").performScrollTo().performClick()
            type("Current parent PIN", "0000")
            compose.onNodeWithText("Confirm PIN").performScrollTo().performClick()
            // A wrong current PIN must show the error and keep the new PIN field hidden.
            compose.onNodeWithText("That is not the parent PIN.").assertExists()
            compose.onNodeWithText("New parent PIN").assertDoesNotExist()
            type("Current parent PIN", "1357")
            compose.onNodeWithText("Confirm PIN").performScrollTo().performClick()
            // Retrying with the right PIN reveals the new PIN field.
            compose.onNodeWithText("New parent PIN").assertExists()
        }
    }

    @Test
    fun anInviteToAnotherParentIsSavedReachesTheBackendAndCanBeCancelled() {
        launch().use { scenario ->
            setUpFamily(scenario)
            compose.onNodeWithText("Invite another parent").performScrollTo().performClick()
            type("Other parent's name", "Luis")
            type("Other parent's email", "luis@example.com")
            compose.onNodeWithText("Send invite").performScrollTo().performClick()
            // The Send invite button disappears once the invite is saved.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Send invite").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("Manage invite").assertExists()
            // The pending invite is kept locally per family id and also shows on the backend
            // family.
            assertEquals(listOf("luis@example.com"), app.repository.state.value.pendingParentInvitesByFamilyId.values.map { it.email })
            assertEquals("luis@example.com", backendFamily().secondaryParentInviteEmail)

            compose.onNodeWithText("Manage invite").performScrollTo().performClick()
            compose.onNodeWithText("Cancel invite").performScrollTo().performClick()
            // Cancelling blanks the invite email on the backend and empties the local map.
            compose.waitUntil(10_000) { backendFamily().secondaryParentInviteEmail.isBlank() }
            assertEquals(emptyMap<String, Any>(), app.repository.state.value.pendingParentInvitesByFamilyId)
            compose.onNodeWithText("Invite another parent").assertExists()
        }
    }

    /**
     * Fetches the bootstrap with the current Firebase ID token. single() fails if the account has
     * no family or more than one.
     */
    private fun backendFamily() = await { AltaniaFamilyBootstrapClient.fetchBootstrap(AltaniaGoogleAuth.currentIdToken()) }.families.single()

    /**
     * Launches the app's launcher activity, as tapping its icon would.
     */
    private fun launch() = ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /** Taps through the setup flow's parent path as ana@example.com, creating a family with two children. */
    private fun setUpFamily(scenario: ActivityScenario<MainActivity>) {
        compose.onNodeWithText("Parent Device").performClick()
        compose.onNodeWithText("Continue").performScrollTo().performClick()
        compose.onNodeWithText("Sign in with Google").performClick()
        // The Google button starts an activity for a result, and signInAs answers it.
        signInAs(scenario, "ana@example.com")
        waitFor("Create your family")
        type("Household name", "Rivera family")
        type("Your name", "Ana")
        type("Parent PIN (4 to 6 digits)", "1357")
        type("Child 1 name", "Mia")
        compose.onNodeWithText("Add a child").performScrollTo().performClick()
        type("Child 2 name", "Leo")
        type("Child 2 date of birth (YYYY-MM-DD)", "2014-05-01")
        // Index 1 picks the Tween choice of the second child, since each child has its own age
        // band buttons.
        compose.onAllNodesWithText("Tween")[1].performScrollTo().performClick()
        compose.onNodeWithText("I agree to Altania's terms").performScrollTo().performClick()
        compose.onNodeWithText("Finish setup").performScrollTo().performClick()
        // Idles the main looper inside the condition so that posted work runs. The wait ends when
        // the active family id takes the backend's family- form.
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            app.repository.state.value.activeFamilyId.startsWith("family-")
        }
        waitFor("Rivera family")
    }

    private fun type(label: String, text: String) {
        // performTextReplacement replaces the whole field, so typing again overwrites the earlier
        // text, as the PIN retry relies on.
        compose.onNodeWithText(label).performScrollTo().performTextReplacement(text)
    }

    private fun waitFor(text: String) {
        // Waits up to 10 seconds for any node with exactly this text.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Answers the sign-in screen that the app started with the sign-in stand-in's own account screen. */
    private fun signInAs(scenario: ActivityScenario<MainActivity>, email: String) {
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            // Builds and sets up the sign-in screen with that same intent.
            val screen = Robolectric.buildActivity(StandInSignInActivity::class.java, request.intent).setup().get()
            // The form is the content view's first child. Its second child is the email field and
            // its third is the button that submits it.
            val form = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
            (form.getChildAt(1) as EditText).setText(email)
            form.getChildAt(2).performClick()
            // Returns the screen's result code and intent to the activity as the answer to its
            // request.
            shadowOf(activity).receiveResult(request.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        }
    }
}
