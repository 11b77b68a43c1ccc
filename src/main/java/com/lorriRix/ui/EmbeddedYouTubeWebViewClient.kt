package com.lorriRix.ui

import android.net.Uri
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

/**
 * The player's page may navigate to a blank page or to YouTube's embedded player only; YouTube's own
 * pages (watch, home, channels) and every other site are refused.
 */
internal fun isApprovedEmbeddedUrl(url: String): Boolean {
    val uri = Uri.parse(url.trim())
    if (url.trim() == "about:blank") return true
    return uri.scheme == "https" && uri.host?.lowercase() in youTubeWebHosts && uri.path.orEmpty().startsWith("/embed/")
}

/**
 * Network failures that pass on their own; reloading the player recovers from them.
 */
internal fun isRecoverableYouTubePlaybackFailure(description: String): Boolean =
    listOf("ERR_NETWORK_CHANGED", "ERR_CONNECTION_RESET", "ERR_CONNECTION_ABORTED", "ERR_TIMED_OUT")
        .any { description.contains(it, ignoreCase = true) }
