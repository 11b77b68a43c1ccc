/*
 * Hands the WebView's fullscreen requests to caller-supplied callbacks, asks the player page to
 * resume once a custom view is shown, and refuses new windows.
 */
package com.lorriRix.ui

import android.os.Message
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal class EmbeddedYouTubeChromeClient(
    private val onShowFullscreen: (View, WebChromeClient.CustomViewCallback?) -> Unit,
    private val playerWebViewState: MutableState<WebView?>,
    private val onHideFullscreen: () -> Unit
) : WebChromeClient() {
    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        // With no view to show, the callback is told at once that the view is hidden.
        if (view == null) {
            callback?.onCustomViewHidden()
            return
        }
        onShowFullscreen(view, callback)
        // Runs only when the state holds a WebView.
        playerWebViewState.value?.let { resumeEmbeddedPlayback(it) }
    }

    /**
     * The requested orientation is ignored.
     */
    override fun onShowCustomView(view: View?, requestedOrientation: Int, callback: CustomViewCallback?) {
        onShowCustomView(view, callback)
    }

    override fun onHideCustomView() {
        onHideFullscreen()
    }

    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        return false
    }
}

/**
 * Asks the player page (youTubeKidsPlayerHtml) to play on, e.g. once the fullscreen view is shown.
 */
internal fun resumeEmbeddedPlayback(webView: WebView) {
    // The script calls altaniaResume only when the page defines it, and its result is discarded.
    webView.evaluateJavascript("if (window.altaniaResume) altaniaResume();", null)
}
