package com.lorriRix.data

class YouTubeKidsLibraryService {

    /**
     * Every field has a default, so an item with missing parts still constructs.
     */
    private data class VideoItem(
        val id: String = "",
        val contentDetails: VideoContentDetails = VideoContentDetails(),
        val status: VideoStatus = VideoStatus()
    )

    private data class VideoMetadata(
        val durationLabel: String,
        val durationSeconds: Long,
        val embeddable: Boolean,
        val isLikelyShortForm: Boolean
    )

    /**
     * A missing status counts as embeddable, because the default is true.
     */
    private data class VideoStatus(
        val embeddable: Boolean = true
    )

    /**
     * A response without items gives an empty list, never null.
     */
    private data class VideosListResponse(
        val items: List<VideoItem> = emptyList()
    )

    private data class WebPlaylistCandidate(
        val id: String,
        val title: String,
        val description: String,
        val thumbnailUrl: String,
        val creatorTitle: String,
        val itemCount: Int
    )

    private data class WebVideoCandidate(
        val id: String,
        val title: String,
        val creatorTitle: String,
        val description: String,
        val thumbnailUrl: String,
        val publishedAtIso: String,
        val playlistId: String,
        val durationLabel: String,
        val durationSeconds: Long
    )
}
