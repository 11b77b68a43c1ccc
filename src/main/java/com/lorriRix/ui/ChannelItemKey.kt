/*
 * Turns a lazy-list index into that channel's key using the supplied key function.
 */
package com.lorriRix.ui

import com.lorriRix.model.AllowedChannel

internal class ChannelItemKey(
    private val data: List<AllowedChannel>,
    private val key: (AllowedChannel) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(data[index])
}
