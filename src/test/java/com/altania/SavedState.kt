/*
 * Test helpers that feed the app and drive Robolectric by hand. seedState writes a
 * FamilyGuardState to the shared preferences the repository reads and also into its live flow.
 * await and eventually keep the paused main looper moving so that results posted there arrive.
 * path walks nested maps.
 */
package com.altania

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.google.gson.Gson
import com.lorriRix.AltaniaApplication
import com.lorriRix.data.FamilyGuardRepository
import com.lorriRix.model.FamilyGuardState
import com.lorriRix.platform.StartupReadiness
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * Puts the app in a state that an earlier setup left: saved where FamilyGuardRepository keeps it, and
 * loaded into the app's repository, which the application has already created.
 */
@Suppress("UNCHECKED_CAST")
fun seedState(app: AltaniaApplication, state: FamilyGuardState) {
    // commit() writes synchronously, so the saved JSON is on disk before the flow is set and
    // before any later read.
    StartupReadiness.storageContext(app)
        .getSharedPreferences("altania_family_guard", Context.MODE_PRIVATE)
        .edit().putString("state", Gson().toJson(state)).commit()
    // The flow is private, so reflection sets it; whatever observes app.repository sees the new
    // state without a reload.
    val field = FamilyGuardRepository::class.java.getDeclaredField("mutableState").apply { isAccessible = true }
    (field.get(app.repository) as MutableStateFlow<FamilyGuardState>).value = state
}

/** Runs the call off the main thread and lets the main looper deliver results (sign-in tasks, the app's coroutines) meanwhile. */
fun <T> await(block: suspend () -> T): T {
    val result = CoroutineScope(Dispatchers.IO).async { block() }
    // This loop has no time limit. A block that fails ends it too, and await() below rethrows that
    // failure.
    while (!result.isCompleted) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    // The block has already completed here, so runBlocking only unwraps its value or its
    // exception.
    return runBlocking { result.await() }
}

/** The node under these keys in a database stand-in's tree, if there is one. */
fun Map<*, *>.path(vararg keys: String): Map<*, *>? =
    keys.fold(this as Map<*, *>?) { node, key -> node?.get(key) as? Map<*, *> }

/** Lets the main looper run (the sign-in's tasks answer there) until the check holds, for up to 15 s. */
fun ComposeTestRule.eventually(check: () -> Boolean) {
    waitForIdle()
    // 750 tries of about 20 ms each give the 15 s. The check runs before each sleep and idle, and
    // any() stops at the first true.
    assertTrue((1..750).any { check() || false.also { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } })
}
