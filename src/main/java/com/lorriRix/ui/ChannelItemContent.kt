/*
 * Draws one channel row of a lazy list by index, giving SafeTubeChannelCard callbacks that write
 * caller-owned state: preview sets previewChannelId, edit sets editingChannelId and opens the
 * add-channel form, and delete forwards the channel to onDeleteChannel.
 */
package com.lorriRix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lorriRix.model.AllowedChannel

internal class ChannelItemContent(
    private val data: List<AllowedChannel>,
    private val previewChannelId: MutableState<String?>,
    private val editingChannelId: MutableState<String?>,
    private val showAddChannel: MutableState<Boolean>,
    private val onDeleteChannel: (AllowedChannel) -> Unit,
    private val compact: Boolean,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val channel = data[index]
        // Each callback is remembered against the channel and its state holders, so recomposition
        // reuses the same lambdas until one of these changes.
        SafeTubeChannelCard(
            channel = channel,
            onPreview = remember(previewChannelId, channel) { { previewChannelId.value = channel.id } },
            onEdit = remember(editingChannelId, channel, showAddChannel) {
                {
                    editingChannelId.value = channel.id
                    showAddChannel.value = true
                }
            },
            onDelete = remember(onDeleteChannel, channel) { { onDeleteChannel(channel) } },
            compact = compact,
        )
    }
}
