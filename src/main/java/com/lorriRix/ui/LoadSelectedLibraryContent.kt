/*
 * Reloads the content of whichever library tab is selected by calling the matching loader with
 * reset set to true. The VIDEOS tab goes to the recent-videos loader. The PLAYLISTS tab goes
 * either to the open playlist's videos or to the playlist list, depending on selectedPlaylistId.
 * Each loader is given its own items list, loading flags, next-page token and message state, so
 * the lists of the two tabs are kept apart. Any other tab value does nothing.
 */
package com.lorriRix.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Suspends for as long as the chosen loader runs. The caller must pass the state for every tab,
 * although each call uses only one tab's set.
 */
internal suspend fun loadSelectedLibraryContent(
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
    playlistsMessage: MutableState<String?>
) {
    when (selectedTab.value) {
        // Only this branch passes selectedTab and the selected-media states on to its loader.
        YouTubeKidsProLibraryTab.VIDEOS -> loadRecentVideos(
            items = recentVideos,
            collection = collection,
            fallbackVideoItems = fallbackVideoItems,
            selectedTab = selectedTab,
            loadingInitial = recentVideosLoadingInitial,
            loadingMore = recentVideosLoadingMore,
            nextPageToken = recentVideosNextPage,
            message = recentVideosMessage,
            selectedMediaId = selectedMediaId,
            selectedMediaFallback = selectedMediaFallback,
            reset = true
        )

        YouTubeKidsProLibraryTab.PLAYLISTS -> {
            // With a playlist open, reload its videos; otherwise reload the playlist list.
            if (!selectedPlaylistId.value.isNullOrBlank()) {
                // The whole playlistOptions list is passed as selectedPlaylistOption, and the open
                // playlist's id stays in selectedPlaylistId.
                loadPlaylistVideos(
                    selectedPlaylistOption = playlistOptions,
                    items = playlistVideos,
                    collection = collection,
                    selectedPlaylistId = selectedPlaylistId,
                    loadingInitial = playlistVideosLoadingInitial,
                    loadingMore = playlistVideosLoadingMore,
                    nextPageToken = playlistVideosNextPage,
                    message = playlistVideosMessage,
                    reset = true
                )
            } else {
                // Reached when selectedPlaylistId is null, empty or only whitespace;
                // fallbackPlaylistItems is used only in this branch.
                loadPlaylists(
                    items = playlists,
                    collection = collection,
                    fallbackPlaylistItems = fallbackPlaylistItems,
                    loadingInitial = playlistsLoadingInitial,
                    loadingMore = playlistsLoadingMore,
                    nextPageToken = playlistsNextPage,
                    message = playlistsMessage,
                    reset = true
                )
            }
        }

        else -> Unit
    }
}
