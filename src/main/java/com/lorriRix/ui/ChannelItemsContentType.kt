/*
 * Maps a lazy-list index to its channel's content type; the supplied function may return null.
 */
package com.lorriRix.ui

import com.lorriRix.model.AllowedChannel

internal class ChannelItemsContentType(
    private val data: List<AllowedChannel>,
    private val contentType: (AllowedChannel) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(data[index])
}
