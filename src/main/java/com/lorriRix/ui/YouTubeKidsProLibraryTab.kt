/*
 * Three tab choices; declaration order gives each one its ordinal.
 */
package com.lorriRix.ui

enum class YouTubeKidsProLibraryTab {
    VIDEOS,
    PLAYLISTS,
    CHANNEL
}
