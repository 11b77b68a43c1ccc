/*
 * Turns an index into the key of the item at that position; an index outside items throws.
 */
package com.lorriRix.ui

internal class YouTubeKidsSidebarItemKey(
    private val key: (YouTubeKidsProMediaItem) -> Any,
    private val items: List<YouTubeKidsProMediaItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
