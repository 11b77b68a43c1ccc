/*
 * Calls flushPending tagged "about-panel", suspends 700 ms, then loads a fresh diagnostics
 * snapshot into Compose state.
 */
package com.lorriRix.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.altania.diagnostics.AltaniaDiagnosticsReporter
import com.altania.diagnostics.AltaniaDiagnosticsSnapshot

import kotlinx.coroutines.delay

internal suspend fun aboutSnapshotFlush(
    context: Context,
    diagnosticsSnapshot: MutableState<AltaniaDiagnosticsSnapshot>,
) {
    AltaniaDiagnosticsReporter.flushPending(context, "about-panel")
    // The pause suspends without blocking; cancellation here skips the reload.
    delay(700L)
    diagnosticsSnapshot.value = AltaniaDiagnosticsReporter.loadSnapshot(context)
}
