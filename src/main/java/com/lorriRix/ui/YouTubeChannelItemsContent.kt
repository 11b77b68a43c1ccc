/*
 * Renders one lazy-grid slot of channel search results as a card, marks it selected when its
 * channelId is in the given set, and passes taps to onSelectResult with that result.
 */
package com.lorriRix.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.lorriRix.data.YouTubeChannelSearchResult
import com.lorriRix.model.YouTubeKidsProCategory

class YouTubeChannelItemsContent(
    private val items: List<YouTubeChannelSearchResult>,
    private val category: YouTubeKidsProCategory,
    private val selectedChannelIds: Set<String>,
    private val onSelectResult: (YouTubeChannelSearchResult) -> Unit
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, slotIndex: Int) {
        // slotIndex must be within items, or the lookup throws IndexOutOfBoundsException.
        val result = items[slotIndex]
        val selected = selectedChannelIds.contains(result.channelId)
        // Keyed on the callback and the result, so the card gets the same lambda instance across
        // recompositions until either one changes.
        val cardOpenChannel = remember(onSelectResult, result) { { onSelectResult(result) } }
        YouTubeChannelSearchResultCard(
            result = result,
            category = category,
            selected = selected,
            onOpenChannel = cardOpenChannel
        )
    }
}
