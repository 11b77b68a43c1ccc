package com.lorriRix.data

import com.lorriRix.model.AllowedChannel

/**
 * Channels keep list order; equality compares title, summary and every channel.
 */
data class RecommendedYouTubeChannelBucket(
    val title: String,
    val summary: String,
    val channels: List<AllowedChannel>,
)
