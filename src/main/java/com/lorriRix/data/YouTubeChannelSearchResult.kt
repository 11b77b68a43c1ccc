/*
 * Holds one channel search match: ID, title, URL, thumbnail and handle.
 */
package com.lorriRix.data

data class YouTubeChannelSearchResult(
    val channelId: String,
    val title: String,
    val channelUrl: String,
    val thumbnailUrl: String,
    val handle: String
)
