package com.lorriRix.ui

import com.lorriRix.model.AllowedChannel

internal class ChannelItemsContentType(
    private val data: List<AllowedChannel>,
    contentType: (AllowedChannel) -> Any?,
) : (Int) -> Any? {
    private val type = contentType
    /**
     * Index must be within data; the channel at that index decides the content type.
     */
    override fun invoke(p1: Int): Any? = type(data[p1])
}
