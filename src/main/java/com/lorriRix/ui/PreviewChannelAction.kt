/*
 * Selects one channel for preview by storing its id in the shared preview state.
 */
package com.lorriRix.ui

import androidx.compose.runtime.MutableState
import com.lorriRix.model.AllowedChannel

private class PreviewChannelAction(
    private val channel: AllowedChannel,
    private val previewChannelId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        previewChannelId.value = channel.id
    }
}
