/*
 * Tests KidTube across the parent's channel search, the child's browsing, the accounting of watch
 * time and the WebView address filters. Before each test a local server from YouTubeStandIn
 * starts, and its address is published as the system property altania.youtubeUrl; after the test
 * the property is cleared and the server stops. The UI tests seed repository state, launch
 * MainActivity and wait for text that arrives from that server. The accounting and WebView tests
 * call the repository and the WebView clients directly, without a screen.
 */
package com.altania

import android.net.Uri
import android.util.Base64
import android.webkit.WebResourceRequest
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.altania.standin.YouTubeStandIn
import com.google.gson.Gson
import com.lorriRix.model.AllowedChannel
import com.lorriRix.model.ChildProfile
import com.lorriRix.model.DesktopSetupPayload
import com.lorriRix.model.DeviceRole
import com.lorriRix.model.FamilyGuardState
import com.lorriRix.model.SetupChildDraft
import com.lorriRix.model.SetupChildSettings
import com.lorriRix.model.YouTubeKidsProCategory
import com.lorriRix.ui.EmbeddedYouTubeWebViewClient
import com.lorriRix.ui.SafeTubeWebViewClient
import com.lorriRix.ui.YouTubeKidsPlayerBridge
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A 1280×800 dp landscape screen keeps the KidTube lists visible with less scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class KidTubeTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<AltaniaApplication>()
    /**
     * JUnit builds a new test instance per test, so each test gets its own server.
     */
    private val youTube = YouTubeStandIn()
    /**
     * The channel is a REWARD channel, so watching it spends balance. Its channelUrl handle is
     * what the preview client and the parent's search result both key on.
     */
    private val maple = AllowedChannel(
        id = "UCmapleScienceLab000001",
        title = "Maple Science Lab",
        channelId = "UCmapleScienceLab000001",
        category = YouTubeKidsProCategory.REWARD,
        channelUrl = "https://www.youtube.com/@maplesciencelab/videos",
    )

    @Before
    fun startYouTube() {
        // start returns the port it bound; the property must be set before the app first reads the
        // YouTube address.
        System.setProperty("altania.youtubeUrl", "http://127.0.0.1:${youTube.start()}")
    }

    @After
    fun stopYouTube() {
        System.clearProperty("altania.youtubeUrl")
        youTube.stop()
    }

    /**
     * Polls for up to 15 seconds until at least one node with exactly this text exists; otherwise
     * waitUntil fails the test with a timeout.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun parentSearchesTheStandInAndAllowsAChannelIntoTheChildsSettings() {
        // A parent dashboard with one child who has no allowed channels yet.
        seedState(app, FamilyGuardState(onboardingComplete = true, deviceRole = DeviceRole.PARENT_DASHBOARD, childProfiles = listOf(ChildProfile(id = "c1", name = "Mia"))))
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            compose.onNodeWithText("KidTube").performScrollTo().performClick()
            compose.onNodeWithText("Add channel").performClick()
            // The category is chosen before searching, so the allowed channel is stored as a
            // REWARD channel.
            compose.onNodeWithText("Reward").performClick()
            compose.onNode(hasSetTextAction()).performTextReplacement("maple lab")
            compose.onNodeWithText("Search").performClick()
            waitForText("Maple Science Lab")
            compose.onNodeWithText("Maple Science Lab").performClick()
            // single() also asserts there is exactly one child and exactly one channel.
            val allowed = app.repository.state.value.childProfiles.single().safeYoutubeChannels.single()
            // The stored channel matches maple except for sourceLabel, which holds the handle
            // taken from its channel URL.
            assertEquals(maple.copy(sourceLabel = "@maplesciencelab"), allowed)
            waitForText("Mia's KidTube channels")
            compose.onNodeWithText("Maple Science Lab").assertExists()
        }
    }

    @Test
    fun childOpensKidTubeAndTheChannelsRecentVideosAndPlaylistsLoad() {
        val child = SetupChildDraft(id = "c1", name = "Mia", settings = SetupChildSettings(safeYoutubeChannels = listOf(maple)))
        val payload = DesktopSetupPayload(householdName = "Rivera family", parentPin = "1357", childDrafts = listOf(child))
        assertTrue(app.repository.importDesktopSetupPayload(Base64.encodeToString(Gson().toJson(payload).toByteArray(), Base64.URL_SAFE)))
        // Clearing pendingSetupDraft and finishing onboarding makes MainActivity open the child's
        // home instead of a setup screen.
        seedState(app, app.repository.state.value.copy(onboardingComplete = true, pendingSetupDraft = null))
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            compose.onNodeWithText("KidTube").performClick()
            waitForText("How Magnets Work")
            // The child has earned no reward time, so a video on this REWARD channel shows the
            // no-time message instead of playing.
            compose.onNodeWithText("No reward time is left for Baking Soda Volcano. Finish a chore to earn more.").assertExists()
            compose.onNodeWithText("Playlists").performClick()
            waitForText("Kitchen Experiments")
            compose.onNodeWithText("Kitchen Experiments").performClick()
            waitForText("Rainbow in a Glass")
            // Inside a playlist, the screen offers a way back to the playlist list.
            compose.onNodeWithText("Back to playlists").assertExists()
        }
    }

    @Test
    fun watchTimeSpendsRewardOnRewardChannelsAndEarnsRewardOnChoreChannels() {
        seedState(app, FamilyGuardState(childProfiles = listOf(ChildProfile(id = "c1", name = "Mia", rewardBalanceSeconds = 1000))))
        // On a reward channel the longest allowed watch equals the balance: 1000 seconds.
        assertEquals(1000L, app.repository.youTubeMaxWatchSeconds(maple))
        // Watching 400 seconds spends the balance down to 1000 − 400 = 600.
        app.repository.recordYouTubeWatch(maple, "mslVolcano1", "Baking Soda Volcano", 400)
        // A chore channel that pays double, granted in whole 600-second intervals.
        val chore = maple.copy(id = "chore", category = YouTubeKidsProCategory.CHORE, choreRewardMultiplier = 2f, rewardGrantIntervalSeconds = 600)
        // null means a chore channel sets no watch cap.
        assertEquals(null, app.repository.youTubeMaxWatchSeconds(chore))
        app.repository.recordYouTubeWatch(chore, "mslMagnets2", "How Magnets Work", 900)
        val child = app.repository.state.value.childProfiles.single()
        // Of 900 chore seconds, one full 600-second interval pays 600 × 2 = 1200, so the balance
        // is 600 + 1200 = 1800.
        assertEquals(600L + 1200L, child.rewardBalanceSeconds)
        // The 300 seconds short of the next interval are kept per channel id for later watches.
        assertEquals(mapOf("chore" to 300L), child.youtubeChoreCarryoverSecondsByChannelId)
        // History keeps both watches in the order they were recorded.
        assertEquals(listOf("mslVolcano1", "mslMagnets2"), child.safeTubeWatchHistory.map { it.videoId })
    }

    @Test
    fun webViewClientsRefuseAddressesOutsideTheAllowedChannelAndThePlayer() {
        // shouldOverrideUrlLoading returns false to let a page load and true to refuse it. The
        // WebView argument is null throughout, so the clients decide from the request alone.
        val preview = SafeTubeWebViewClient(maple)
        assertFalse(preview.shouldOverrideUrlLoading(null, request("https://www.youtube.com/@maplesciencelab/playlists")))
        assertFalse(preview.shouldOverrideUrlLoading(null, request("https://www.youtube.com/embed/mslVolcano1")))
        // Another channel's page on the same host is refused, as is the allowed handle on a
        // different host.
        assertTrue(preview.shouldOverrideUrlLoading(null, request("https://www.youtube.com/@tinytuneschoir/videos")))
        assertTrue(preview.shouldOverrideUrlLoading(null, request("https://example.com/@maplesciencelab")))

        // A player bridge whose callbacks all do nothing; only the client's address filter is
        // exercised here.
        val bridge = YouTubeKidsPlayerBridge(0L, {}, {}, {}, {}, {}, {}, {}, {}, {})
        val player = EmbeddedYouTubeWebViewClient({}, bridge)
        assertFalse(player.shouldOverrideUrlLoading(null, request("https://www.youtube.com/embed/mslVolcano1")))
        // The player loads the embed address but refuses the full watch page for the same video.
        assertTrue(player.shouldOverrideUrlLoading(null, request("https://www.youtube.com/watch?v=mslVolcano1")))
        // For a request that is not for the main frame, this method returns false.
        assertFalse(player.shouldOverrideUrlLoading(null, request("https://example.com/ad", mainFrame = false)))
    }

    /**
     * A minimal request; only the URL and the main-frame flag vary between the checks above.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
}
