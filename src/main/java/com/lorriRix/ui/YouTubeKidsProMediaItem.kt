/*
 * Holds the display data for one media entry: titles, description, lane and kind, the video,
 * playlist, thumbnail and channel links, and the AllowedChannel it came from.
 */
package com.lorriRix.ui

import com.lorriRix.model.AllowedChannel

data class YouTubeKidsProMediaItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val creatorTitle: String,
    val description: String,
    val lane: YouTubeKidsProLane,
    val kind: YouTubeKidsProMediaKind,
    val featuredVideoId: String,
    val playlistId: String,
    val thumbnailUrl: String,
    val thumbnailBadgeLabel: String,
    val channelUrl: String,
    val sourceChannel: AllowedChannel,
    val isLikelyShortForm: Boolean = false
)
