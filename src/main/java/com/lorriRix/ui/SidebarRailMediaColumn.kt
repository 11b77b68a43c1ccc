/*
 * Shows library media as a vertical list of cards, marking one card as selected according to the
 * current tab and whether a playlist is open. On the playlists tab with no playlist open, tiles
 * are playlists and match the selected playlist id. Everywhere else they match the selected media
 * id. Each card's click passes its media item to onSelectMedia; the card itself holds no selection
 * state.
 */
package com.lorriRix.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Which tile counts as selected depends on the mode: playlist tiles at the top of the playlists
 * tab, individual media everywhere else.
 */
@Composable
internal fun SidebarRailMediaColumn(
    modifier: Modifier = Modifier,
    items: List<YouTubeKidsProMediaItem>,
    selectedTab: YouTubeKidsProLibraryTab,
    showingPlaylistContents: Boolean,
    selectedPlaylistId: String,
    selectedMediaId: String,
    onSelectMedia: (YouTubeKidsProMediaItem) -> Unit
) {
    LazyColumn(
        modifier = modifier
    ) {
        // No item key is given, so rows are tracked by position within items.
        items(
            items = items
        ) { media ->
            // Playlist tiles match on the playlist id (falling back to the "playlist:"-prefixed media id)
            val selected = if (selectedTab == YouTubeKidsProLibraryTab.PLAYLISTS && !showingPlaylistContents) {
                (media.playlistId.ifBlank { media.id.removePrefix("playlist:") }) == selectedPlaylistId
            } else {
                // Used on other tabs and inside an open playlist, where tiles are individual media
                // matched by media id.
                media.id == selectedMediaId
            }
            // Cards are disabled only while a playlist's contents are shown on the playlists tab.
            // Subtitle falls back to media.subtitle when creatorTitle is blank.
            YouTubeKidsMediaCard(
                title = media.title,
                creatorTitle = media.creatorTitle.ifBlank { media.subtitle },
                lane = media.lane,
                thumbnailUrl = media.thumbnailUrl,
                badgeLabel = media.thumbnailBadgeLabel,
                modifier = Modifier.fillMaxWidth(),
                selected = selected,
                enabled = selectedTab != YouTubeKidsProLibraryTab.PLAYLISTS || !showingPlaylistContents,
                onClick = { onSelectMedia(media) }
            )
        }
    }
}
