/*
 * Passes the query, with no further normalization, and a fixed 8 to YouTubeChannelResolver.search,
 * returning its list.
 */
package com.lorriRix.ui

import com.lorriRix.data.YouTubeChannelResolver
import com.lorriRix.data.YouTubeChannelSearchResult

internal suspend fun youTubeChannelSearch(
    normalizedQuery: String,
): List<YouTubeChannelSearchResult> {
    return YouTubeChannelResolver.search(
        normalizedQuery,
        8,
    )
}
