/*
 * Forwards an emitted index only when loading more is allowed, no load is under way, the list is
 * non-empty, and the index is within four of the end.
 */
package com.lorriRix.ui

import kotlinx.coroutines.flow.FlowCollector

internal class YouTubeKidsSidebarFilterCollector(
    private val collector: FlowCollector<Int>,
    private val canLoadMore: Boolean,
    private val loadingMore: Boolean,
    private val items: List<*>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Example: 20 items gives lastIndex 19, so indices 15 and up pass. The flags are fixed at
        // construction.
        if (canLoadMore && !loadingMore && items.isNotEmpty() && value >= items.lastIndex.coerceAtLeast(0) - 4) {
            collector.emit(value)
        }
    }
}
