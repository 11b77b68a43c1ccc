/*
 * Binds one allowed channel's id to a delete callback and forwards that id when invoked.
 */
package com.lorriRix.ui

import com.lorriRix.model.AllowedChannel

private class DeleteChannelAction(
    private val onDeleteChannel: (String) -> Unit,
    private val channel: AllowedChannel
) : () -> Unit {
    override fun invoke() {
        onDeleteChannel(channel.id)
    }
}
