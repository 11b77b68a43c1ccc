package com.lorriRix.data

class YouTubeKidsLibraryService {

    private data class RssVideo(
        val id: String,
        val title: String,
        val description: String,
        val thumbnailUrl: String,
        val publishedAtIso: String
    )

    private data class RssFeed(
        val channelId: String,
        val title: String,
        val uploadsPlaylistId: String,
        val videos: List<RssVideo>
    )

    /**
     * With all fields defaulted, Kotlin also generates a no-argument constructor, and an absent
     * duration stays an empty string.
     */
    private data class VideoContentDetails(
        val duration: String = ""
    )

    private data class ResourceId(
        val videoId: String = ""
    )

    private data class ResolvedYouTubeSource(
        val channelId: String,
        val title: String,
        val uploadsPlaylistId: String
    )

    /**
     * Every size may be null, so any subset can be missing; check for null before reading url.
     */
    private data class ThumbnailGroup(
        val default: ThumbnailUrl? = null,
        val medium: ThumbnailUrl? = null,
        val high: ThumbnailUrl? = null,
        val standard: ThumbnailUrl? = null,
        val maxres: ThumbnailUrl? = null
    )

    private data class ThumbnailUrl(
        val url: String = ""
    )
}
