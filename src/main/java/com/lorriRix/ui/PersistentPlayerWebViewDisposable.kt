/*
 * On dispose, stops any load in the WebView, navigates it to about:blank, then destroys it; a null
 * WebView is skipped.
 */
package com.lorriRix.ui

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult

internal class PersistentPlayerWebViewDisposable(
    private val persistentPlayerWebView: WebView?,
) : DisposableEffectResult {
    override fun dispose() {
        persistentPlayerWebView?.apply {
            stopLoading()
            loadUrl("about:blank")
            destroy()
        }
    }
}
