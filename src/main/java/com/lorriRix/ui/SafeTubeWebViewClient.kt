package com.lorriRix.ui

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.lorriRix.model.AllowedChannel

class SafeTubeWebViewClient(
    private val channel: AllowedChannel,
) : WebViewClient() {
    /**
     * Returning true cancels navigation; a null request is checked as an empty URL.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ): Boolean =
        !isAllowedYoutubeUrl(
            rawUrl = request?.url?.toString().orEmpty(),
            channel = channel,
        )
}

/**
 * The https hosts of YouTube's web pages and embedded player.
 */
internal val youTubeWebHosts = setOf("www.youtube.com", "youtube.com", "m.youtube.com", "www.youtube-nocookie.com")

/**
 * The parent's preview shows one channel: the embedded player, and the channel's own pages, found by
 * its channel id, its handle or the path of its stored channel URL. Every other address is refused.
 */
internal fun isAllowedYoutubeUrl(rawUrl: String, channel: AllowedChannel): Boolean {
    val uri = Uri.parse(rawUrl.trim())
    if (uri.scheme != "https" || uri.host?.lowercase() !in youTubeWebHosts) return false
    val path = uri.path.orEmpty().trimEnd('/')
    if (path.startsWith("/embed/")) return true
    val channelPaths = listOfNotNull(
        channel.channelId.trim().takeIf { it.startsWith("UC") }?.let { "/channel/$it" },
        channel.channelId.trim().takeIf { it.startsWith("@") }?.let { "/$it" },
        Uri.parse(channel.channelUrl.trim()).path?.trimEnd('/')?.removeSuffix("/videos")?.removeSuffix("/playlists"),
    ).filter { it.length > 1 }
    return channelPaths.any { path.equals(it, ignoreCase = true) || path.startsWith("$it/", ignoreCase = true) }
}
