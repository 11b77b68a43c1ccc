/*
 * One page of items, with an optional token for requesting the next page.
 */
package com.lorriRix.data

data class YouTubeKidsLibraryPage<T>(
    val items: List<T>,
    val nextPageToken: String? = null
)
