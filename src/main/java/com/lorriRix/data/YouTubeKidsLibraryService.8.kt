package com.lorriRix.data

object YouTubeKidsLibraryService {

    /**
     * nextPageToken stays null when no further page follows; every other field defaults to empty,
     * so each class here has a no-argument constructor.
     */
    private data class PlaylistListResponse(
        val items: List<PlaylistItem> = emptyList(),
        val nextPageToken: String? = null,
    )

    private data class PlaylistSnippet(
        val title: String = "",
        val description: String = "",
        val channelTitle: String = "",
        val thumbnails: ThumbnailGroup = ThumbnailGroup(),
    )

    /**
     * Nested parts default to empty instances, so snippet and contentDetails are never null.
     */
    private data class PlaylistVideoItem(
        val snippet: PlaylistVideoSnippet = PlaylistVideoSnippet(),
        val contentDetails: PlaylistVideoContentDetails = PlaylistVideoContentDetails(),
    )

    private data class PlaylistVideoSnippet(
        val title: String = "",
        val description: String = "",
        val channelTitle: String = "",
        val videoOwnerChannelTitle: String = "",
        val publishedAt: String = "",
        val playlistId: String = "",
        val thumbnails: ThumbnailGroup = ThumbnailGroup(),
        val resourceId: ResourceId = ResourceId(),
    )

    private data class PlaylistVideoContentDetails(
        val videoId: String = "",
        val videoPublishedAt: String = "",
    )

    private data class RelatedPlaylists(
        val uploads: String = "",
    )

}
