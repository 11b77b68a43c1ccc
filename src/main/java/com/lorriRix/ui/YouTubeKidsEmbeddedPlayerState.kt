/*
 * Holds an embedded player's status as Compose snapshot state, so writing any field recomposes the
 * composables that read it.
 */
package com.lorriRix.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class YouTubeKidsEmbeddedPlayerState {
    var playerReady by mutableStateOf(false)
    var playerError by mutableStateOf<String?>(null)
    var blockedPlayback by mutableStateOf(false)
    var handledPlaybackBlock by mutableStateOf(false)
    var captionsEnabled by mutableStateOf(false)
    var captionsAvailable by mutableStateOf(false)
    var isPlaying by mutableStateOf(false)
    /**
     * Starts at 100, the same value the bridge uses when a reported volume cannot be parsed.
     */
    var volumePercent by mutableStateOf(100)
}
