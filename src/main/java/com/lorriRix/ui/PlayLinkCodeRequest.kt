package com.lorriRix.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.altania.auth.ChildLinkCodePayload
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps the request as a plain () -> Unit so it can be passed as a click handler. The family id is
 * fixed at construction, so a changed selection needs a new instance.
 */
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

/**
 * Any exception thrown by the generator propagates unchanged to the caller.
 */
internal suspend fun requestPlayLinkCode(
    onGenerateChildLinkCode: suspend (String) -> ChildLinkCodePayload,
    resolvedSelectedFamilyId: String
): ChildLinkCodePayload {
    return onGenerateChildLinkCode(resolvedSelectedFamilyId)
}
