/*
 * Holds one allowed channel entry, and every field has a default, so an instance can be built with
 * no arguments.
 */
package com.lorriRix.model

/**
 * rewardGrantIntervalSeconds defaults to 10 * 60, which is 600 seconds.
 */
data class AllowedChannel(
    val id: String = "",
    val title: String = "",
    val channelId: String = "",
    val playlistId: String = "",
    val featuredVideoId: String = "",
    val notes: String = "",
    val category: YouTubeKidsProCategory = YouTubeKidsProCategory.LEARNING,
    val choreRewardMultiplier: Float = 1.0f,
    val rewardGrantIntervalSeconds: Long = 10 * 60,
    val recommendedAgeBands: List<AgeBand> = emptyList(),
    val sourceLabel: String = "",
    val description: String = "",
    val channelUrl: String = ""
)
