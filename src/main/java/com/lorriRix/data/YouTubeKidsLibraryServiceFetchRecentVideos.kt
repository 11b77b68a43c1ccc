/*
 * Gets a page of a channel's recent videos by reading its uploads playlist through
 * fetchPlaylistVideos, and falls back to fetchRecentVideosFromChannelPage when resolution returns
 * null or anything throws.
 */
package com.lorriRix.data

import com.lorriRix.model.AllowedChannel

suspend fun YouTubeKidsLibraryService.fetchRecentVideosPage(
    channel: AllowedChannel,
    pageToken: String?,
    pageSize: Int
): YouTubeKidsLibraryPage<YouTubeKidsLibraryVideo> {
    val page = runCatching {
        val source = resolveChannel(channel) ?: return@runCatching null
        fetchPlaylistVideos(
            playlistId = source.uploadsPlaylistId,
            fallbackCreatorTitle = source.title,
            pageToken = pageToken,
            pageSize = pageSize
        )
    }.getOrNull() ?: fetchRecentVideosFromChannelPage(channel, pageToken, pageSize)

    // Short-form entries are dropped unless every item is short-form, in which case the page is
    // returned unfiltered.
    return page.let { entries ->
        val longFormOnly = entries.items.filterNot(YouTubeKidsLibraryVideo::isLikelyShortForm)
        if (longFormOnly.isNotEmpty()) entries.copy(items = longFormOnly) else entries
    }
}
