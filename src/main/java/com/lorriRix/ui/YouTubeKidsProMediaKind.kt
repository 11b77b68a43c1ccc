/*
 * Lists the three kinds a media entry can be: playlist, video or channel.
 */
package com.lorriRix.ui

enum class YouTubeKidsProMediaKind {
    PLAYLIST,
    VIDEO,
    CHANNEL
}
