/*
 * Adapts an item-based key function to slot indices by passing items[index] to key.
 */
package com.lorriRix.ui

import com.lorriRix.data.YouTubeChannelSearchResult

class YouTubeChannelItemsKey(
    private val key: (Any) -> Any?,
    private val items: List<YouTubeChannelSearchResult>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
