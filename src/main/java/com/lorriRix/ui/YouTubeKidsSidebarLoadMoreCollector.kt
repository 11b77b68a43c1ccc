/*
 * Calls onLoadMore once per emitted value, ignoring the index itself.
 */
package com.lorriRix.ui

import kotlinx.coroutines.flow.FlowCollector

internal class YouTubeKidsSidebarLoadMoreCollector(
    private val onLoadMore: () -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        onLoadMore()
    }
}
