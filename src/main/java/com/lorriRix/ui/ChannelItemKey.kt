package com.lorriRix.ui

import com.lorriRix.model.AllowedChannel

internal class ChannelItemKey(
    private val data: List<AllowedChannel>,
    key: (AllowedChannel) -> Any,
) : (Int) -> Any {
    private val key = key
    /**
     * The key comes from the channel at that index, so the index must be in range.
     */
    override fun invoke(p1: Int): Any = key(data[p1])
}
