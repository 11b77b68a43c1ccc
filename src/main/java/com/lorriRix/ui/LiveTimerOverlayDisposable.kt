/*
 * On dispose, sets the repository's live timer overlay snapshot to null; does nothing when app or
 * repository is null.
 */
package com.lorriRix.ui

import androidx.compose.runtime.DisposableEffectResult
import com.lorriRix.AltaniaApplication

internal class LiveTimerOverlayDisposable(
    private val app: AltaniaApplication?,
) : DisposableEffectResult {
    override fun dispose() {
        app?.repository?.setLiveTimerOverlaySnapshot(null)
    }
}
