package com.lorriRix.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class WatchDurationFlushDisposable(
    private val flushWatchDurationsDelegate: State<() -> Unit>,
) : DisposableEffectResult {
    /**
     * Reads the State at dispose time, so the latest flush callback runs.
     */
    override fun dispose() {
        flushWatchDurationsDelegate.value.invoke()
    }
}
