package com.lorriRix.model

/**
 * One video the child watched. Every field has a default, as ChildProfile's do.
 */
data class YouTubeKidsProWatchEntry(
    val videoId: String = "",
    val title: String = "",
    val channelId: String = "",
    val watchedAt: Long = 0L,
)
