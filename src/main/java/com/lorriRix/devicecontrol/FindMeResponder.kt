/*
 * Plays a looping alarm sound on the device for a bounded time, then puts back the audio settings
 * it changed. trigger first calls stop to end any earlier session and stores the AudioManager. It
 * then takes transient exclusive audio focus, switches a silent or vibrating ringer to normal, and
 * raises the alarm stream to its maximum. It starts a MediaPlayer, or a ToneGenerator if no player
 * can be prepared. The old ringer mode, alarm volume and focus request are kept in fields for stop
 * to restore, and a runnable posted to the main looper calls stop when time runs out.
 */
package com.lorriRix.devicecontrol

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.util.Log

object FindMeResponder {
    private const val TAG = "FindMeResponder"

    private data class BoostedAlarmVolume(
        val streamType: Int,
        val previousVolume: Int,
    )

    /**
     * Delayed stops run on the main thread; stopRunnable keeps the posted runnable so a later stop
     * or trigger can cancel it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var mediaPlayer: MediaPlayer? = null
    private var toneGenerator: ToneGenerator? = null
    private var stopRunnable: Runnable? = null
    private var audioManager: AudioManager? = null
    private var audioFocusRequest: AudioFocusRequest? = null
    private var previousRingerMode: Int? = null
    /**
     * Set only when boostAlarmVolume actually changed the stream; null means there is no volume to
     * restore.
     */
    private var boostedAlarmVolume: BoostedAlarmVolume? = null

    fun trigger(context: Context, childName: String, durationSeconds: Int): ChildDeviceCommandResult {
        // Clamps the length to 5..120 seconds: 3 becomes 5 and 300 becomes 120, while 30 stays 30
        // and gives a 30000 ms timer.
        val safeDurationSeconds = durationSeconds.coerceIn(5, 120)
        return runCatching {
            val appContext = context.applicationContext
            // Ending an earlier session first restores its volume and ringer mode, so the values
            // captured below are the user's own rather than already boosted ones.
            stop()
            // Stored before the helpers run so they and the later restore calls share one manager.
            audioManager = appContext.getSystemService(AudioManager::class.java)
            requestAudioFocus(appContext)
            normalizeRingerMode(appContext)
            boostAlarmVolume(appContext)

            val player = createAlarmPlayer(appContext)
            if (player != null) {
                mediaPlayer = player
                player.start()
            } else {
                // Used when no ringtone URI could be prepared; 100 is the top of ToneGenerator's
                // volume scale, and the tone is limited to the same duration.
                val tone = ToneGenerator(AudioManager.STREAM_ALARM, 100)
                tone.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, safeDurationSeconds * 1_000)
                toneGenerator = tone
            }

            // The runnable is kept so stop can remove it; otherwise an old timer could end a newer
            // session early.
            stopRunnable = Runnable { stop() }.also { runnable ->
                mainHandler.postDelayed(runnable, safeDurationSeconds.toLong() * 1_000L)
            }
            ChildDeviceCommandNotifier.showFindMeActive(appContext, childName)

            ChildDeviceCommandResult(
                id = "",
                type = "find_me",
                status = "completed",
                message = "Find Me sound started for ${safeDurationSeconds}s.",
                createdAtMs = System.currentTimeMillis(),
                details = mapOf("durationSeconds" to safeDurationSeconds),
            )
        }.getOrElse { error ->
            Log.w(TAG, "Find Me playback failed: ${error.message}", error)
            // Undoes any focus, ringer or volume change made before the exception.
            stop()
            ChildDeviceCommandResult(
                id = "",
                type = "find_me",
                status = "failed",
                message = error.message?.takeIf { it.isNotBlank() } ?: "Android could not start the Find Me sound.",
                createdAtMs = System.currentTimeMillis(),
            )
        }
    }

    fun stop() {
        stopRunnable?.let(mainHandler::removeCallbacks)
        stopRunnable = null

        // Stop or release failures are ignored and the field is cleared anyway, so one bad player
        // does not block the rest of the cleanup.
        mediaPlayer?.let { player ->
            runCatching {
                player.stop()
                player.release()
            }
        }
        mediaPlayer = null

        toneGenerator?.let { tone ->
            runCatching {
                tone.stopTone()
                tone.release()
            }
        }
        toneGenerator = null
        // These restores run before audioManager is cleared because each one returns early without
        // a manager.
        restoreAlarmVolume()
        restoreRingerMode()
        abandonAudioFocus()
        audioManager = null
    }

    private fun createAlarmPlayer(context: Context): MediaPlayer? {
        // Tries the alarm sound, then the notification sound, each as the current setting and then
        // the system default. distinct drops repeated URIs, and the first URI that prepares wins;
        // null means none did.
        return listOfNotNull(
            RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM),
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
            RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION),
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
        ).distinct().firstNotNullOfOrNull { uri ->
            // A player whose sound cannot be set or prepared is released before the next try.
            var player: MediaPlayer? = null
            runCatching {
                MediaPlayer().also { player = it }.apply {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    )
                    setDataSource(context, uri)
                    // Looping keeps the sound going until the timer calls stop.
                    isLooping = true
                    prepare()
                }
            }.onFailure { player?.release() }.getOrNull()
        }
    }

    private fun boostAlarmVolume(context: Context) {
        val manager = audioManager ?: context.getSystemService(AudioManager::class.java) ?: return
        val maxVolume = runCatching { manager.getStreamMaxVolume(AudioManager.STREAM_ALARM) }.getOrDefault(0)
        val currentVolume = runCatching { manager.getStreamVolume(AudioManager.STREAM_ALARM) }.getOrDefault(0)
        // Example: with max 7 and current 3, the stream is set to 7 and 3 is recorded; a current
        // level of 7 changes and records nothing.
        if (maxVolume <= 0 || currentVolume >= maxVolume) return
        runCatching {
            manager.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume, 0)
            // Recorded only after setStreamVolume returns, so a failed change is never restored.
            boostedAlarmVolume = BoostedAlarmVolume(AudioManager.STREAM_ALARM, currentVolume)
        }
    }

    private fun restoreAlarmVolume() {
        val previous = boostedAlarmVolume ?: return
        boostedAlarmVolume = null
        val manager = audioManager ?: return
        runCatching {
            manager.setStreamVolume(previous.streamType, previous.previousVolume, 0)
        }
    }

    private fun normalizeRingerMode(context: Context) {
        val manager = audioManager ?: context.getSystemService(AudioManager::class.java) ?: return
        val currentMode = runCatching { manager.ringerMode }.getOrNull()
        // Silent or vibrate mode is switched to normal; a mode that cannot be read is left alone.
        if (currentMode == null || currentMode == AudioManager.RINGER_MODE_NORMAL) return

        // Stored before the change is attempted, so restore writes this value back even if setting
        // the mode throws.
        previousRingerMode = currentMode
        runCatching { manager.ringerMode = AudioManager.RINGER_MODE_NORMAL }
    }

    private fun restoreRingerMode() {
        val previousMode = previousRingerMode ?: return
        previousRingerMode = null
        val manager = audioManager ?: return
        runCatching { manager.ringerMode = previousMode }
    }

    private fun requestAudioFocus(context: Context) {
        val manager = audioManager ?: context.getSystemService(AudioManager::class.java) ?: return
        // Transient exclusive focus asks other players to pause while the alarm sounds.
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .build()
        audioFocusRequest = request
        runCatching { manager.requestAudioFocus(request) }
    }

    private fun abandonAudioFocus() {
        val request = audioFocusRequest
        audioFocusRequest = null
        val manager = audioManager ?: return
        if (request != null) {
            runCatching { manager.abandonAudioFocusRequest(request) }
        } else {
            // With no stored request, this falls back to the older call with a null listener.
            @Suppress("DEPRECATION")
            runCatching { manager.abandonAudioFocus(null) }
        }
    }
}
