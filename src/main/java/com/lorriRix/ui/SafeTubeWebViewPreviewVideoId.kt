/*
 * Requests a page of eight recent videos for the channel and returns the first video's id, or an
 * empty string when there is none.
 */
package com.lorriRix.ui

import com.lorriRix.data.YouTubeKidsLibraryService
import com.lorriRix.model.AllowedChannel

suspend fun safeTubeWebViewPreviewVideoId(channel: AllowedChannel): String {
    return YouTubeKidsLibraryService.fetchRecentVideos(channel, pageSize = 8).items.firstOrNull()?.id.orEmpty()
}
