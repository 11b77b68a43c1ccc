package com.lorriRix.ui

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

internal class EmbeddedYouTubeWebViewClient(
    private val recoverFromPlaybackFailure: () -> Unit,
    private val bridge: YouTubeKidsPlayerBridge
) : WebViewClient() {
    // Only main-frame navigations to non-approved URLs are blocked.
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString().orEmpty()
        // Subframe navigations are always allowed, whatever their URL.
        return request?.isForMainFrame == true && !isApprovedEmbeddedUrl(url)
    }

    /**
     * This overload has no frame information, so any unapproved URL is blocked, including subframe
     * loads.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        return !isApprovedEmbeddedUrl(url.orEmpty())
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Errors on subresources are ignored; only a failed main page affects the player.
        if (request?.isForMainFrame == true) {
            // A blank description falls back to a default, so the error text is never empty.
            val description = error?.description?.toString().orEmpty().ifBlank { "WebView error" }
            if (isRecoverableYouTubePlaybackFailure(description)) {
                recoverFromPlaybackFailure()
            } else {
                bridge.onPlayerError(description)
            }
        }
    }

    /**
     * Any HTTP error status on the main page triggers recovery, whatever the code.
     */
    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        if (request?.isForMainFrame == true) {
            recoverFromPlaybackFailure()
        }
    }
}
