/*
 * Receives player events from page JavaScript through methods exposed to a WebView. It parses each
 * string argument into a bounded value and posts every callback to the main thread through one
 * shared Handler. JavaScript interface calls arrive off the main thread, so this repost is what
 * lets the callbacks update UI state. The page can read the fixed watch limit synchronously
 * through getMaxWatchSeconds.
 */
package com.lorriRix.ui

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

internal class YouTubeKidsPlayerBridge(
    private val maxWatchSeconds: Long,
    private val onWatchSecondsChanged: (Long) -> Unit,
    private val onPlaybackPositionChanged: (Long) -> Unit,
    private val onPlaybackEnded: () -> Unit,
    private val onPlayerReadyChanged: () -> Unit,
    private val onPlayerErrorChanged: (String) -> Unit,
    private val onPlaybackStateChanged: (Boolean) -> Unit,
    private val onVolumeChanged: (Int) -> Unit,
    private val onCaptionsChanged: (Boolean) -> Unit,
    private val onCaptionsAvailabilityChanged: (Boolean) -> Unit
) {
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun onWatchSeconds(seconds: String) {
        // Non-numeric input becomes 0 and negatives clamp to 0, so "-5" yields 0.
        val value = seconds.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
        mainHandler.post { onWatchSecondsChanged(value) }
    }

    @JavascriptInterface
    fun onPlaybackPosition(seconds: String) {
        // The value is parsed as a double and then truncated, so "12.9" yields 12; invalid or
        // negative input gives 0.
        val value = seconds.toDoubleOrNull()?.toLong()?.coerceAtLeast(0L) ?: 0L
        mainHandler.post { onPlaybackPositionChanged(value) }
    }

    @JavascriptInterface
    fun onPlayerReady() {
        mainHandler.post { onPlayerReadyChanged() }
    }

    @JavascriptInterface
    fun onPlayerError(message: String) {
        // A blank message is replaced, so the error callback never receives an empty string.
        mainHandler.post { onPlayerErrorChanged(message.ifBlank { "Unknown player error" }) }
    }

    @JavascriptInterface
    fun onPlaybackEnded() {
        mainHandler.post { onPlaybackEnded.invoke() }
    }

    @JavascriptInterface
    fun onPlaybackStateChanged(playing: String) {
        // Only a case-insensitive "true" counts as playing; any other string means false.
        mainHandler.post { onPlaybackStateChanged.invoke("true".equals(playing, ignoreCase = true)) }
    }

    @JavascriptInterface
    fun onVolumeChanged(volume: String) {
        // Values are clamped to 0..100, so "150" becomes 100, and unparseable input falls back to
        // 100.
        val value = volume.toIntOrNull()?.coerceIn(0, 100) ?: 100
        mainHandler.post { onVolumeChanged.invoke(value) }
    }

    @JavascriptInterface
    fun onCaptionsChanged(enabled: String) {
        mainHandler.post { onCaptionsChanged.invoke("true".equals(enabled, ignoreCase = true)) }
    }

    @JavascriptInterface
    fun onCaptionsAvailabilityChanged(enabled: String) {
        mainHandler.post { onCaptionsAvailabilityChanged.invoke("true".equals(enabled, ignoreCase = true)) }
    }

    @JavascriptInterface
    fun getMaxWatchSeconds(): Long = maxWatchSeconds
}
