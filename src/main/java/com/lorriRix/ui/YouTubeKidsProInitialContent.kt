/*
 * Starts the first load for the library tab selected when it is called, routing to recent videos,
 * the playlist list, or one playlist's videos. Each branch receives only the state holders for its
 * own list: items, the initial and more loading flags, the next-page token and the message. Every
 * call passes preservePlayingMedia = true. Tabs other than VIDEOS and PLAYLISTS load nothing, and
 * as a suspend function it must be called from a coroutine.
 */
package com.lorriRix.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun loadYouTubeKidsProInitialContent(
    selectedTab: MutableState<YouTubeKidsProLibraryTab>,
    recentVideos: SnapshotStateList<YouTubeKidsProMediaItem>,
    collection: YouTubeKidsProCollection,
    fallbackVideoItems: List<YouTubeKidsProMediaItem>,
    recentVideosLoadingInitial: MutableState<Boolean>,
    recentVideosLoadingMore: MutableState<Boolean>,
    recentVideosNextPage: MutableState<String?>,
    recentVideosMessage: MutableState<String?>,
    selectedMediaId: MutableState<String?>,
    selectedMediaFallback: MutableState<YouTubeKidsProMediaItem?>,
    selectedPlaylistId: MutableState<String?>,
    playlistOptions: List<YouTubeKidsProMediaItem>,
    playlistVideos: SnapshotStateList<YouTubeKidsProMediaItem>,
    playlistVideosLoadingInitial: MutableState<Boolean>,
    playlistVideosLoadingMore: MutableState<Boolean>,
    playlistVideosNextPage: MutableState<String?>,
    playlistVideosMessage: MutableState<String?>,
    playlists: SnapshotStateList<YouTubeKidsProMediaItem>,
    fallbackPlaylistItems: List<YouTubeKidsProMediaItem>,
    playlistsLoadingInitial: MutableState<Boolean>,
    playlistsLoadingMore: MutableState<Boolean>,
    playlistsNextPage: MutableState<String?>,
    playlistsMessage: MutableState<String?>,
) {
    // The tab is read once, here; if selectedTab changes after this point, the branch already
    // chosen still runs.
    when (selectedTab.value) {
        YouTubeKidsProLibraryTab.VIDEOS -> {
            // Only this branch is handed selectedTab, selectedMediaId and selectedMediaFallback,
            // along with fallbackVideoItems; the playlist loads below get none of the selection
            // state.
            loadRecentVideos(
                items = recentVideos,
                collection = collection,
                fallbackVideoItems = fallbackVideoItems,
                loadingInitial = recentVideosLoadingInitial,
                loadingMore = recentVideosLoadingMore,
                nextPageToken = recentVideosNextPage,
                message = recentVideosMessage,
                selectedTab = selectedTab,
                selectedMediaId = selectedMediaId,
                selectedMediaFallback = selectedMediaFallback,
                preservePlayingMedia = true,
            )
        }
        YouTubeKidsProLibraryTab.PLAYLISTS -> {
            // With a stored playlist ID its videos are loaded; otherwise the playlist list itself.
            val preselectedId = selectedPlaylistId.value
            // isNullOrBlank treats null, empty and whitespace-only IDs alike, so an ID of "  "
            // loads the playlist list rather than a playlist's videos.
            if (preselectedId.isNullOrBlank()) {
                loadPlaylists(
                    items = playlists,
                    collection = collection,
                    fallbackPlaylistItems = fallbackPlaylistItems,
                    loadingInitial = playlistsLoadingInitial,
                    loadingMore = playlistsLoadingMore,
                    nextPageToken = playlistsNextPage,
                    message = playlistsMessage,
                    preservePlayingMedia = true,
                )
            } else {
                // playlistOptions is passed as selectedPlaylistOption, and selectedPlaylistId goes
                // as the MutableState itself, not the non-blank string read above.
                loadPlaylistVideos(
                    selectedPlaylistOption = playlistOptions,
                    items = playlistVideos,
                    selectedPlaylistId = selectedPlaylistId,
                    loadingInitial = playlistVideosLoadingInitial,
                    loadingMore = playlistVideosLoadingMore,
                    nextPageToken = playlistVideosNextPage,
                    message = playlistVideosMessage,
                    collection = collection,
                    preservePlayingMedia = true,
                )
            }
        }
        else -> Unit
    }
}
