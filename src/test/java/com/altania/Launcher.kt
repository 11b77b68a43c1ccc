/*
 * Runs the real app under Robolectric for a person to inspect, rather than asserting anything. It
 * starts the family backend server and points the update server at it, so one local address
 * answers both. It then starts the YouTube server and publishes both addresses as system
 * properties before the app reads them. It launches the app, waits for Compose to settle, prints
 * every text on the screen, draws the window into a PNG, and finally stops all three servers.
 */
package com.altania

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.altania.standin.FamilyBackendStandIn
import com.altania.standin.UpdateServerStandIn
import com.altania.standin.YouTubeStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app for a person: `mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false [-Dlink=URI]`.
 * Opens http URLs with Android's own HttpURLConnection (useAndroidHttp), as a device does.
 * Starts the family backend stand-in on 127.0.0.1 (-DbackendPort=port, default a free one) and the YouTube stand-in
 * (-DyoutubePort=port) and points the app at them, opens the launcher entry (or the deep link), prints the texts on
 * the screen and writes a PNG of it
 * (-Dscreenshot=path, default app/target/altania-screen.png). The update server stand-in answers on the backend's
 * address and serves the files of -Dupdates=folder (app-version.json, downloads/...). Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Launcher {
    /**
     * The rule does not launch anything; it only reads the semantics tree of the activity that
     * ActivityScenario opens.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        // Switched on first, so every later http request goes through Android's HttpURLConnection.
        useAndroidHttp()
        val backend = FamilyBackendStandIn()
        val updates = UpdateServerStandIn().apply { System.getProperty("updates")?.let { putFolder(File(it)) } }
        // The backend binds a free port. The update server then binds -DbackendPort (0 means a
        // free one) and forwards what it does not serve to the backend's port.
        val port = updates.start(System.getProperty("backendPort")?.toIntOrNull() ?: 0, forwardPort = backend.start())
        // The app reaches both servers through this one address.
        System.setProperty("altania.backendUrl", "http://127.0.0.1:$port")
        println("---- family backend stand-in: http://127.0.0.1:$port ----")
        val youTube = YouTubeStandIn()
        System.setProperty("altania.youtubeUrl", "http://127.0.0.1:${youTube.start(System.getProperty("youtubePort")?.toIntOrNull() ?: 0)}")
        println("---- YouTube stand-in: ${System.getProperty("altania.youtubeUrl")} ----")
        val app = ApplicationProvider.getApplicationContext<AltaniaApplication>()
        val link = System.getProperty("link").orEmpty()
        // With no link, the normal launcher entry opens; otherwise a VIEW intent for the link,
        // limited to this package.
        val intent = if (link.isBlank()) {
            app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.packageName)
        }
        // The type is the generic Activity because a deep link may resolve to an activity other
        // than MainActivity.
        ActivityScenario.launch<Activity>(intent).use { scenario ->
            compose.waitForIdle()
            println("---- screen texts ----")
            // The unmerged tree reports each text node separately instead of merging children into
            // their parents.
            collectTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
            // A relative path resolves against the working directory.
            val output = File(System.getProperty("screenshot").orEmpty().ifBlank { "target/altania-screen.png" })
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap matches the decor view's laid-out size. Drawing real pixels relies on
                // the NATIVE graphics mode set on the class.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // Creates the target folder so the write does not fail on a fresh checkout.
                output.absoluteFile.parentFile?.mkdirs()
                // PNG is lossless, so the quality value 100 has no effect on the output.
                output.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("---- screenshot: ${output.absolutePath} ----")
        }
        updates.stop()
        backend.stop()
        youTube.stop()
    }

    /**
     * Walks depth-first: the node's Text entries come first, then its editable text if it is not
     * blank, then each child in order.
     */
    private fun collectTexts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it?.ifBlank { null }) } +
            node.children.flatMap(::collectTexts)
}
