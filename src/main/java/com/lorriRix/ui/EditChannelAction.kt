/*
 * Opens the channel editor for one channel by recording its id as the one being edited, then
 * showing the add-channel form.
 */
package com.lorriRix.ui

import androidx.compose.runtime.MutableState
import com.lorriRix.model.AllowedChannel

private class EditChannelAction(
    private val channel: AllowedChannel,
    private val editingChannelId: MutableState<String?>,
    private val showAddChannel: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        editingChannelId.value = channel.id
        showAddChannel.value = true
    }
}
