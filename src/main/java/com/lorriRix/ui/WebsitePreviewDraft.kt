/*
 * Immutable holder for a website preview; every field defaults to empty.
 */
package com.lorriRix.ui

internal data class WebsitePreviewDraft(
    val url: String = "",
    val domain: String = "",
    val title: String = "",
    val iconBase64: String = "",
    val error: String = ""
)
