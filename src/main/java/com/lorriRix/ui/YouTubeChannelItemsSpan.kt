/*
 * Adapts an item-based span lambda to the index-based span callback of a lazy grid.
 */
package com.lorriRix.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.lorriRix.data.YouTubeChannelSearchResult

class YouTubeChannelItemsSpan(
    private val span: LazyGridItemSpanScope.(Any) -> GridItemSpan,
    private val items: List<YouTubeChannelSearchResult>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, slotIndex: Int): GridItemSpan {
        // with(scope) makes the span scope the receiver, so the lambda can read grid values such
        // as maxLineSpan.
        return with(scope) {
            span(items[slotIndex])
        }
    }
}
