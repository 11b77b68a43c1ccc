/*
 * Requests a child link code for the selected family and shows a live countdown until it expires.
 * The class captures all inputs and hands them to the non-suspending requestPlayLinkCode, which
 * launches a coroutine in the given scope. That coroutine calls the suspend overload, which just
 * forwards the family id to onGenerateChildLinkCode. The busy, error, payload and
 * seconds-remaining states are shared with the UI that reads them.
 */
package com.lorriRix.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.altania.auth.ChildLinkCodePayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class PlayLinkCodeRequest(
    private val coroutineScope: CoroutineScope,
    private val playLinkBusyState: MutableState<Boolean>,
    private val playLinkErrorState: MutableState<String?>,
    private val onGenerateChildLinkCode: suspend (String) -> ChildLinkCodePayload,
    private val resolvedSelectedFamilyId: String,
    private val playLinkPayloadState: MutableState<ChildLinkCodePayload?>,
    private val playLinkSecondsRemainingState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        requestPlayLinkCode(
            coroutineScope = coroutineScope,
            playLinkBusyState = playLinkBusyState,
            playLinkErrorState = playLinkErrorState,
            onGenerateChildLinkCode = onGenerateChildLinkCode,
            resolvedSelectedFamilyId = resolvedSelectedFamilyId,
            playLinkPayloadState = playLinkPayloadState,
            playLinkSecondsRemainingState = playLinkSecondsRemainingState,
        )
    }
}

internal suspend fun requestPlayLinkCode(
    onGenerateChildLinkCode: suspend (String) -> ChildLinkCodePayload,
    resolvedSelectedFamilyId: String
): ChildLinkCodePayload {
    return onGenerateChildLinkCode(resolvedSelectedFamilyId)
}

/**
 * Makes a link code for the Play Store path and counts the seconds it stays valid down to 0, once a second, for as
 * long as it is the code shown.
 */
internal fun requestPlayLinkCode(
    coroutineScope: CoroutineScope,
    playLinkBusyState: MutableState<Boolean>,
    playLinkErrorState: MutableState<String?>,
    onGenerateChildLinkCode: suspend (String) -> ChildLinkCodePayload,
    resolvedSelectedFamilyId: String,
    playLinkPayloadState: MutableState<ChildLinkCodePayload?>,
    playLinkSecondsRemainingState: MutableIntState,
) {
    // Ignores new requests while busy is still true from an earlier request's coroutine.
    if (playLinkBusyState.value) return
    coroutineScope.launch {
        playLinkBusyState.value = true
        playLinkErrorState.value = null
        val payload = try {
            requestPlayLinkCode(onGenerateChildLinkCode, resolvedSelectedFamilyId)
        } catch (error: Exception) {
            playLinkErrorState.value = error.message ?: "Altania could not create a link code yet."
            return@launch
        } finally {
            // Busy clears on success and on failure alike, before the countdown starts, so a new
            // code can be requested while one is still counting down.
            playLinkBusyState.value = false
        }
        playLinkPayloadState.value = payload
        // Checks reference identity, not equality: once another request or the UI replaces the
        // payload, this loop ends, so only one countdown writes the seconds.
        while (playLinkPayloadState.value === payload) {
            // Rounds up to whole seconds: 1500 ms left gives (1500+999)/1000 = 2, 1 ms gives 1,
            // and an expired code gives 0 rather than a negative number.
            val seconds = ((payload.expiresAtMs - System.currentTimeMillis() + 999) / 1000).coerceAtLeast(0L).toInt()
            playLinkSecondsRemainingState.intValue = seconds
            if (seconds == 0) break
            delay(1000)
        }
    }
}
