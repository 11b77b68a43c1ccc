/*
 * Immutable preview state of a URL, a loading flag and a message, which default to empty and not
 * loading.
 */
package com.lorriRix.ui

internal data class SafeTubePreviewState(
    val url: String = "",
    val loading: Boolean = false,
    val message: String = ""
)
