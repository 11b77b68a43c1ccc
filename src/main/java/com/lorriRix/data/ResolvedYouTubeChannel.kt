/*
 * Holds a resolved channel's ID, title, URL, uploads playlist and featured video.
 */
package com.lorriRix.data

data class ResolvedYouTubeChannel(
    val channelId: String,
    val title: String,
    val channelUrl: String,
    val uploadsPlaylistId: String,
    val featuredVideoId: String
)
