/*
 * Drives the parent dashboard's per-child sections (Apps, Chores, Schedule and Usage) through
 * MainActivity under Robolectric. Results are checked in the repository state and, for app rules,
 * on the FamilyBackendStandIn server. Each test seeds a parent-dashboard state holding one child
 * through openSection, launches the activity, opens the named section and runs its UI steps while
 * the activity is alive. Assertions on app.repository follow once the activity has closed. Tests
 * that sync first point the altania.backendUrl property at the local server and sign in through
 * AltaniaGoogleAuth. The stop hook runs around every test, so no sign-in, property or server
 * carries over.
 */
package com.altania

import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.altania.auth.AltaniaFamilyBootstrapClient
import com.altania.auth.AltaniaGoogleAuth
import com.altania.standin.FamilyBackendStandIn
import com.google.android.gms.auth.api.signin.StandInSignInActivity
import com.google.firebase.auth.FirebaseAuth
import com.lorriRix.AltaniaApplication
import com.lorriRix.MainActivity
import com.lorriRix.data.FamilyGuardRepository
import com.lorriRix.devicecontrol.ChildDeviceControlRuntime
import com.lorriRix.model.AgeBand
import com.lorriRix.model.AppAccessCategory
import com.lorriRix.model.ChildProfile
import com.lorriRix.model.ChoreStatus
import com.lorriRix.model.DeviceRole
import com.lorriRix.model.FamilyGuardState
import com.lorriRix.model.InstalledApp
import com.lorriRix.model.ManagedAppRule
import com.lorriRix.model.PhysicalChore
import com.lorriRix.model.ProtectionState
import com.lorriRix.model.QuietHours
import com.lorriRix.model.ScreenTimePhase
import com.lorriRix.model.UsageSession
import com.lorriRix.model.toSetupChildDraft
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParentChildSettingsSectionsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The application whose repository every test seeds and then reads back.
     */
    private val app = ApplicationProvider.getApplicationContext<AltaniaApplication>()
    /**
     * Local backend server, whose start() returns the port that the backend URL property is built
     * from.
     */
    private val server = FamilyBackendStandIn()

    /** Signed out, no section's sync leaves this machine. */
    @Before
    @After
    fun stop() {
        // Annotated as both @Before and @After, so cleanup also runs ahead of the first test and
        // after a test that failed midway.
        FirebaseAuth.getInstance().signOut()
        System.clearProperty("altania.backendUrl")
        server.stop()
    }

    @Test
    fun blockingAnAppMakesThePolicyRefuseItAndReachesTheBackend() {
        // The server starts before sign-in, so the sign-in and every later sync reach it through
        // the URL property.
        System.setProperty("altania.backendUrl", "http://127.0.0.1:${server.start()}")
        await { AltaniaGoogleAuth.completeSignInFromIntent(app, Intent().putExtra(StandInSignInActivity.EXTRA_EMAIL, "ana@example.com")) }
        // The app starts in the ALWAYS_ON lane, so moving it to Blocked is a real change.
        val game = ManagedAppRule(packageName = "com.example.game", label = "Game Box", category = AppAccessCategory.ALWAYS_ON)
        // Quiet hours are off so that they cannot be the reason the policy check below refuses the
        // app.
        openSection("Apps", mia.copy(appRules = listOf(game), quietHours = QuietHours(enabled = false))) {
            compose.onNodeWithText("Game Box").performClick()
            compose.onNodeWithText("Blocked lane").performClick()
            compose.onNodeWithText("Save").performClick()
            val token = await { AltaniaGoogleAuth.currentIdToken() }
            // The save reaches the backend asynchronously, so this polls up to 200 times with a 20
            // ms pause after each try, about four seconds plus fetch time. firstNotNullOfOrNull
            // stops at the first fetch whose first rule is BLOCKED and yields null if none ever
            // is.
            val synced = (1..200).firstNotNullOfOrNull {
                val rules = await { AltaniaFamilyBootstrapClient.fetchBootstrap(token) }
                    .families.firstOrNull()?.children?.firstOrNull()?.settings?.appRules
                // takeIf turns an unblocked result into null so polling continues. The sleep in
                // also runs after a hit, which only delays the return.
                rules.takeIf { rules?.firstOrNull()?.category == AppAccessCategory.BLOCKED }.also { Thread.sleep(20) }
            }
            // If every try missed, synced is null and null?.map is null, so the comparison fails.
            assertEquals(listOf("com.example.game"), synced?.map { it.packageName })
        }
        // The child tablet applies the same settings.
        seedState(app, app.repository.state.value.copy(deviceRole = DeviceRole.CHILD_DEVICE, installedDeviceRole = DeviceRole.CHILD_DEVICE))
        // The copy keeps the child's saved rules and changes only the role, so evaluatePolicy
        // meets the BLOCKED rule set in the Apps section.
        assertFalse(app.repository.evaluatePolicy("com.example.game").allow)
    }

    @Test
    fun aRuleChangedAfterATabletIsLinkedOutlastsTheDevicesRefreshAndTheTabletsAppsAreListed() {
        System.setProperty("altania.backendUrl", "http://127.0.0.1:${server.start()}")
        await { AltaniaGoogleAuth.completeSignInFromIntent(app, Intent().putExtra(StandInSignInActivity.EXTRA_EMAIL, "ana@example.com")) }
        val token = await { AltaniaGoogleAuth.currentIdToken() }
        val game = ManagedAppRule(packageName = "com.example.game", label = "Game Box", category = AppAccessCategory.REWARD)
        val child = mia.copy(appRules = listOf(game))
        // Before the UI runs, the backend already holds the household with Game Box in the REWARD
        // lane, a tablet linked through a freshly created and claimed link code, and that tablet's
        // app inventory.
        await {
            val client = AltaniaFamilyBootstrapClient
            client.syncHousehold(token, "Rivera", "Ana", "", "1357", AgeBand.KIDS, listOf(child.toSetupChildDraft()))
            // Creating a link code as the parent and claiming it at once links a tablet the way a
            // child device would. The claim returns the tablet's device-control token.
            val tablet = client.claimChildLinkCode(client.createDeviceLinkCode(token, "default").code, "STANDARD")
            val paint = InstalledApp(packageName = "org.example.paint", label = "Paint Pad")
            val tabletState = FamilyGuardState(deviceControlToken = tablet.deviceControlToken, installedApps = listOf(paint))
            // includeInventory = true sends installedApps, so Paint Pad becomes known to the
            // backend as an app on that tablet.
            ChildDeviceControlRuntime.sendTelemetry(app, tabletState, ProtectionState(), "setup_complete", includeInventory = true)
        }
        openSection("Apps", child) {
            compose.onNodeWithText("Game Box").performClick()
            compose.onNodeWithText("Blocked lane").performClick()
            compose.onNodeWithText("Save").performClick()
            // Waits until the backend holds the BLOCKED rule before opening Devices, so the device
            // refresh below starts after the change was synced.
            compose.eventually { bootstrap(token).families.single().children.single().settings?.appRules?.single()?.category == AppAccessCategory.BLOCKED }

            compose.onNodeWithText("Devices").performScrollTo().performClick()
            // Saved devices appear once the Devices refresh has run. The checks below then show
            // the refresh did not bring back the older REWARD rule, either in a separate
            // FamilyGuardRepository instance or in the backend's assigned child.
            compose.eventually { app.repository.state.value.savedDevices.isNotEmpty() }
            assertEquals(AppAccessCategory.BLOCKED, FamilyGuardRepository(app).state.value.activeChild!!.appRules.single().category)
            val assigned = bootstrap(token).devices.single().assignedChildren.single()
            assertEquals(AppAccessCategory.BLOCKED, assigned.settings?.appRules?.single()?.category)

            compose.onNodeWithText("Apps").performScrollTo().performClick()
            // Paint Pad comes only from the tablet's telemetry and not from the child's rules, so
            // finding it shows the Apps section lists the linked tablet's apps.
            compose.onNodeWithText("Paint Pad").assertExists()
        }
    }

    /**
     * Blocks on a fresh bootstrap fetch, so every eventually check sees the backend's current
     * data.
     */
    private fun bootstrap(token: String) = await { AltaniaFamilyBootstrapClient.fetchBootstrap(token) }

    @Test
    fun approvingAPendingChoreCreditsItsRewardAndRejectingOneDoesNot() {
        // Both chores wait for approval. The expected balance below shows which chore the first
        // Approve button belongs to.
        val chores = listOf(
            PhysicalChore(id = "bed", title = "Make the bed", rewardGrantSeconds = 1_800, status = ChoreStatus.PENDING_APPROVAL, requestedAt = 2_000),
            PhysicalChore(id = "cat", title = "Feed the cat", rewardGrantSeconds = 900, status = ChoreStatus.PENDING_APPROVAL, requestedAt = 1_000),
        )
        openSection("Chores", mia.copy(rewardBalanceSeconds = 600, chores = chores)) {
            // Approving one chore removes its buttons, which leaves exactly one Reject for
            // onNodeWithText to match.
            compose.onAllNodesWithText("Approve").onFirst().performClick()
            compose.onNodeWithText("Reject").performClick()
        }
        val child = app.repository.state.value.activeChild!!
        // The balance is 600 + 1,800 from the bed chore = 2,400. The rejected cat chore's 900 is
        // not added, and approving the cat chore instead would have given 1,500.
        assertEquals(2_400L, child.rewardBalanceSeconds)
        // Approval and rejection both put the chore back to READY.
        assertEquals(listOf(ChoreStatus.READY, ChoreStatus.READY), child.chores.map { it.status })
    }

    @Test
    fun aPhaseDraggedByAQuarterHourMovesBySnappedMinutes() {
        // The phase runs from minute 960 to minute 1,140, that is 16:00 to 19:00.
        val evening = ScreenTimePhase(id = "evening", label = "Evening", dayOfWeek = 1, startMinuteOfDay = 960, endMinuteOfDay = 1_140)
        openSection("Schedule", mia.copy(screenTimePhases = listOf(evening))) {
            // The test reckons the day timeline as 720 dp tall, so 720 × density / 1,440 gives
            // half a dp per minute, in pixels.
            val pixelsPerMinute = 720 * app.resources.displayMetrics.density / (24 * 60)
            compose.onNodeWithText("Evening").performScrollTo().performTouchInput {
                down(center)
                // Holding past the long-press timeout before moving is what starts the drag.
                advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
                // Moves down by 16.5 minutes' worth of pixels.
                moveBy(Offset(0f, 16.5f * pixelsPerMinute))
                up()
            }
        }
        val phase = app.repository.state.value.activeChild!!.screenTimePhases.single()
        // The 16.5 minutes snap to 15, so both ends shift together: 960 + 15 = 975 and 1,140 + 15
        // = 1,155, and the phase keeps its three-hour length.
        assertEquals(listOf(975, 1_155), listOf(phase.startMinuteOfDay, phase.endMinuteOfDay))
    }

    @Test
    fun anOverlongEndOfTimeMessageIsCut() {
        // 12 characters × 30 gives 360 characters.
        val message = "Time is up! ".repeat(30)
        openSection("Schedule", mia) {
            compose.onNodeWithText("Message when screen time ends").performScrollTo().performTextInput(message)
            compose.onNodeWithText("Save message").performScrollTo().performClick()
        }
        // Only the first 240 characters are kept, which is exactly 20 repeats. trim then drops the
        // final space.
        assertEquals(message.take(240).trim(), app.repository.state.value.activeChild!!.screenTimeEndMessage)
    }

    @Test
    fun usageShowsTheChildsSessionsByDay() {
        // Takes local noon in the system zone, so a session an hour later or exactly a day earlier
        // stays within whole local days.
        val noon = LocalDate.of(2026, 12, 14).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val sessions = listOf(
            UsageSession(id = "1", label = "Drawing Pad", startedAt = noon, durationSeconds = 1_200),
            UsageSession(id = "2", label = "Word Quest", startedAt = noon - 86_400_000, durationSeconds = 600, rewardDeltaSeconds = 300),
            UsageSession(id = "3", label = "Word Quest", startedAt = noon + 3_600_000, durationSeconds = 300),
        )
        // Day headings use the full localized date style, so the expected text is built with the
        // same formatter.
        val dayFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)
        openSection("Usage", mia.copy(usageSessions = sessions)) {
            // On the chosen day, 1,200 s + 300 s = 1,500 s, which is 25 minutes.
            compose.onNodeWithText("${LocalDate.of(2026, 12, 14).format(dayFormat)}: 25m").assertExists()
            // On the day before, 600 s is 10 minutes. Session 2's 300-second reward delta is not
            // added to the total.
            compose.onNodeWithText("${LocalDate.of(2026, 12, 13).format(dayFormat)}: 10m").assertExists()
            // substring = true lets the match succeed even when the row holds more text.
            compose.onNodeWithText("Drawing Pad (always on): 20m", substring = true).assertExists()
        }
    }

    /**
     * A minimal child profile, which each test copies with only the settings it exercises.
     */
    private val mia = ChildProfile(id = "mia", name = "Mia")

    /**
     * Seeds a completed parent-dashboard setup with this child as the only profile and launches
     * the launcher activity. It then taps the section and runs steps while the activity is open.
     * use closes the scenario afterwards, so assertions after the call see the state the UI left.
     */
    private fun openSection(section: String, child: ChildProfile, steps: () -> Unit) {
        seedState(app, FamilyGuardState(onboardingComplete = true, deviceRole = DeviceRole.PARENT_DASHBOARD, householdName = "Rivera", parentName = "Ana", childProfiles = listOf(child)))
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            compose.onNodeWithText(section).performScrollTo().performClick()
            steps()
        }
    }
}
