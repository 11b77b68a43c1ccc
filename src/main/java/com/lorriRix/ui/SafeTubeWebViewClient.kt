package com.lorriRix.ui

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
