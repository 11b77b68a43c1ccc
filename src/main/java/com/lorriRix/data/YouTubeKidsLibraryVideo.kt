/*
 * Holds one library video's metadata, keeping its duration both as a display label and in seconds.
 */
package com.lorriRix.data

data class YouTubeKidsLibraryVideo(
    val id: String,
    val title: String,
    val creatorTitle: String,
    val description: String,
    val thumbnailUrl: String,
    val publishedAtIso: String,
    val playlistId: String,
    val durationLabel: String,
    val durationSeconds: Long,
    val isLikelyShortForm: Boolean,
)
