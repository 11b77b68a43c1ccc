/*
 * Wraps an Int flow so that each collection runs through a YouTubeKidsSidebarFilterCollector built
 * from this flow's flags and list, dropping indices that fail its near-end check. The flags are
 * captured at construction, so a new instance is needed to see changed flags.
 */
package com.lorriRix.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class YouTubeKidsSidebarFilteredFlow(
    private val upstream: Flow<Int>,
    private val canLoadMore: Boolean,
    private val loadingMore: Boolean,
    private val items: List<*>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(
            YouTubeKidsSidebarFilterCollector(
                collector = collector,
                canLoadMore = canLoadMore,
                loadingMore = loadingMore,
                items = items,
            ),
        )
    }
}
