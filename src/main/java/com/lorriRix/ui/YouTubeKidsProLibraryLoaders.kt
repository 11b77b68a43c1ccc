package com.lorriRix.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lorriRix.data.YouTubeKidsLibraryPage
import com.lorriRix.data.YouTubeKidsLibraryPlaylist
import com.lorriRix.data.YouTubeKidsLibraryService
import com.lorriRix.data.YouTubeKidsLibraryVideo
import com.lorriRix.model.AllowedChannel

private const val LIBRARY_PAGE_SIZE = 24

/**
 * Fills the VIDEOS tab with the recent videos of the collection's channels. reset = true starts again
 * from the first page; otherwise the next page is appended. On the VIDEOS tab the first video is
 * selected unless one is selected already and preservePlayingMedia keeps it.
 */
internal suspend fun loadRecentVideos(
    items: SnapshotStateList<YouTubeKidsProMediaItem>,
    collection: YouTubeKidsProCollection,
    fallbackVideoItems: List<YouTubeKidsProMediaItem>,
    loadingInitial: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    nextPageToken: MutableState<String?>,
    message: MutableState<String?>,
    selectedTab: MutableState<YouTubeKidsProLibraryTab>,
    selectedMediaId: MutableState<String?>,
    selectedMediaFallback: MutableState<YouTubeKidsProMediaItem?>,
    preservePlayingMedia: Boolean = false,
    reset: Boolean = true,
) {
    loadLibraryPage(
        items, collection.items, fallbackVideoItems, loadingInitial, loadingMore, nextPageToken, message, reset,
        emptyMessage = "No videos could be loaded for ${collection.title}.",
    ) { channel, token ->
        YouTubeKidsLibraryService.fetchRecentVideos(channel, token, LIBRARY_PAGE_SIZE).toMediaPage(channel)
    }
    if (selectedTab.value == YouTubeKidsProLibraryTab.VIDEOS) {
        val current = selectedMediaId.value
        if (current.isNullOrBlank() || (!preservePlayingMedia && items.none { it.id == current })) {
            selectedMediaId.value = items.firstOrNull()?.id
            selectedMediaFallback.value = items.firstOrNull()
        }
    }
}

/**
 * Fills the PLAYLISTS tab with the playlists of the collection's channels. It selects nothing, so the
 * playing media stays whatever preservePlayingMedia says.
 */
internal suspend fun loadPlaylists(
    items: SnapshotStateList<YouTubeKidsProMediaItem>,
    collection: YouTubeKidsProCollection,
    fallbackPlaylistItems: List<YouTubeKidsProMediaItem>,
    loadingInitial: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    nextPageToken: MutableState<String?>,
    message: MutableState<String?>,
    preservePlayingMedia: Boolean = false,
    reset: Boolean = true,
) {
    loadLibraryPage(
        items, collection.items, fallbackPlaylistItems, loadingInitial, loadingMore, nextPageToken, message, reset,
        emptyMessage = "No playlists could be loaded for ${collection.title}.",
    ) { channel, token ->
        YouTubeKidsLibraryService.fetchPlaylists(channel, token, LIBRARY_PAGE_SIZE).let { page ->
            YouTubeKidsLibraryPage(page.items.map { it.toMediaItem(channel) }, page.nextPageToken)
        }
    }
}

/**
 * Fills the open playlist's videos; the playlist is the option whose playlist id is selectedPlaylistId,
 * and its channel (else the collection's first) gives the lane and the creator shown.
 */
internal suspend fun loadPlaylistVideos(
    selectedPlaylistOption: List<YouTubeKidsProMediaItem>,
    items: SnapshotStateList<YouTubeKidsProMediaItem>,
    selectedPlaylistId: MutableState<String?>,
    loadingInitial: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    nextPageToken: MutableState<String?>,
    message: MutableState<String?>,
    collection: YouTubeKidsProCollection,
    preservePlayingMedia: Boolean = false,
    reset: Boolean = true,
) {
    val playlistId = selectedPlaylistId.value?.takeIf { it.isNotBlank() } ?: return
    val option = selectedPlaylistOption.firstOrNull { it.playlistId == playlistId }
    val channel = option?.sourceChannel ?: collection.heroItem
    loadLibraryPage(
        items, listOf(channel), emptyList(), loadingInitial, loadingMore, nextPageToken, message, reset,
        emptyMessage = "This playlist has no videos to show.",
    ) { source, token ->
        YouTubeKidsLibraryService.fetchPlaylistVideos(
            playlistId = playlistId,
            fallbackCreatorTitle = option?.creatorTitle?.ifBlank { null } ?: source.title,
            pageToken = token,
            pageSize = LIBRARY_PAGE_SIZE,
        ).toMediaPage(source)
    }
}

/**
 * One page for each channel, merged without repeats. A next page is kept only for a single channel,
 * since one token can't page several channels. A first page that comes back empty shows the fallback
 * items and the message.
 */
private suspend fun loadLibraryPage(
    items: SnapshotStateList<YouTubeKidsProMediaItem>,
    channels: List<AllowedChannel>,
    fallbackItems: List<YouTubeKidsProMediaItem>,
    loadingInitial: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    nextPageToken: MutableState<String?>,
    message: MutableState<String?>,
    reset: Boolean,
    emptyMessage: String,
    fetch: suspend (AllowedChannel, String?) -> YouTubeKidsLibraryPage<YouTubeKidsProMediaItem>,
) {
    val token = if (reset) null else nextPageToken.value?.takeIf { it.isNotBlank() } ?: return
    val loading = if (reset) loadingInitial else loadingMore
    loading.value = true
    try {
        val pages = channels.map { channel -> runCatching { fetch(channel, token) }.getOrNull() }
        if (reset) items.clear()
        val loaded = pages.filterNotNull().flatMap { it.items }.distinctBy { it.id }
        items.addAll(loaded.filter { item -> items.none { it.id == item.id } })
        nextPageToken.value = pages.singleOrNull()?.nextPageToken
        if (reset && items.isEmpty()) items.addAll(fallbackItems)
        message.value = if (reset && loaded.isEmpty()) emptyMessage else null
    } finally {
        loading.value = false
    }
}

private fun YouTubeKidsLibraryPage<YouTubeKidsLibraryVideo>.toMediaPage(channel: AllowedChannel) =
    YouTubeKidsLibraryPage(
        items.map { video ->
            YouTubeKidsProMediaItem(
                id = video.id,
                title = video.title,
                subtitle = video.durationLabel,
                creatorTitle = video.creatorTitle,
                description = video.description,
                lane = channel.effectiveVideoLane(),
                kind = YouTubeKidsProMediaKind.VIDEO,
                featuredVideoId = video.id,
                playlistId = video.playlistId,
                thumbnailUrl = video.thumbnailUrl,
                thumbnailBadgeLabel = video.durationLabel,
                channelUrl = channel.channelUrl,
                sourceChannel = channel,
                isLikelyShortForm = video.isLikelyShortForm,
            )
        },
        nextPageToken,
    )

private fun YouTubeKidsLibraryPlaylist.toMediaItem(channel: AllowedChannel) = YouTubeKidsProMediaItem(
    id = "playlist:$id",
    title = title,
    subtitle = "$itemCount videos",
    creatorTitle = creatorTitle,
    description = description,
    lane = channel.effectiveVideoLane(),
    kind = YouTubeKidsProMediaKind.PLAYLIST,
    featuredVideoId = "",
    playlistId = id,
    thumbnailUrl = thumbnailUrl,
    thumbnailBadgeLabel = "Playlist",
    channelUrl = channel.channelUrl,
    sourceChannel = channel,
)
