/*
 * Adapts an item-based contentType function to grid slot indices by looking up items[index] first.
 */
package com.lorriRix.ui

import com.lorriRix.data.YouTubeChannelSearchResult

class YouTubeChannelItemsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<YouTubeChannelSearchResult>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
