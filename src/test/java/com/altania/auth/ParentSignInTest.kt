package com.altania.auth

import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import com.altania.standin.FamilyBackendStandIn
import com.google.android.gms.auth.api.signin.StandInSignInActivity
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
    fun stop() = server.stop()

    @Test
    fun parentSignsInAndTheBackendKnowsTheirEmail() {
        val port = server.start()
        val context = RuntimeEnvironment.getApplication()
        val screen = Robolectric.buildActivity(StandInSignInActivity::class.java, AltaniaGoogleAuth.buildSignInIntent(context))
            .setup().get()
        val form = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        (form.getChildAt(1) as EditText).setText("ana@example.com")
        form.getChildAt(2).performClick()

        val user = await { AltaniaGoogleAuth.completeSignInFromIntent(context, shadowOf(screen).resultIntent, shadowOf(screen).resultCode) }
        assertEquals("ana@example.com", user.email)
        val token = await { AltaniaGoogleAuth.currentIdToken(forceRefresh = true) }
        val connection = URL("http://127.0.0.1:$port/api/bootstrap").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer $token")
        assertTrue(connection.inputStream.reader().readText().contains("\"email\":\"ana@example.com\""))
    }

    /** Runs the call off the main thread and lets the main looper deliver the sign-in tasks' results meanwhile. */
    private fun <T> await(block: suspend () -> T): T {
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        while (!result.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return runBlocking { result.await() }
    }
}
