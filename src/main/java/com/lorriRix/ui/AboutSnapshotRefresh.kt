/*
 * Calls sendManualSnapshot, suspends 900 ms, then replaces the diagnostics snapshot state with a
 * fresh load.
 */
package com.lorriRix.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.altania.diagnostics.AltaniaDiagnosticsReporter
import com.altania.diagnostics.AltaniaDiagnosticsSnapshot

import kotlinx.coroutines.delay

internal suspend fun aboutSnapshotRefresh(
    context: Context,
    diagnosticsSnapshot: MutableState<AltaniaDiagnosticsSnapshot>,
) {
    AltaniaDiagnosticsReporter.sendManualSnapshot(context)
    // Cancellation during this pause leaves the state unchanged.
    delay(900L)
    diagnosticsSnapshot.value = AltaniaDiagnosticsReporter.loadSnapshot(context)
}
