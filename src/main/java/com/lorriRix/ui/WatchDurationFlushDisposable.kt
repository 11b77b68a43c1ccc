/*
 * On dispose, runs whichever flush lambda the State holds at that moment, so a lambda swapped in
 * during later recompositions is the one that runs.
 */
package com.lorriRix.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class WatchDurationFlushDisposable(
    private val flushWatchDurations: State<() -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        flushWatchDurations.value.invoke()
    }
}
