/*
 * An effect result whose dispose does nothing, for effects that need no cleanup.
 */
package com.lorriRix.ui

import androidx.compose.runtime.DisposableEffectResult

class ChildDeviceScreenEmptyDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
