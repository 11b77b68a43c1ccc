/*
 * Fetches one page of a playlist's videos from the YouTube Data API playlistItems endpoint on the
 * IO dispatcher and maps each item to a YouTubeKidsLibraryVideo. The page's video IDs go to one
 * metadata lookup, which drops non-embeddable videos and fills in the duration fields. If that
 * lookup fails, those fields keep their defaults. Any exception in building, sending, parsing or
 * mapping hands the call to fetchPlaylistVideosFromPage with the same arguments.
 */
package com.lorriRix.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchPlaylistVideosPage(
    playlistId: String,
    fallbackCreatorTitle: String,
    pageToken: String? = null,
    pageSize: Int
): YouTubeKidsLibraryPage<YouTubeKidsLibraryVideo> = withContext(Dispatchers.IO) {
    val normalizedPlaylistId = playlistId.trim()
    // A blank or whitespace-only ID returns an empty page with no next token, with no network call
    // and no fallback.
    if (normalizedPlaylistId.isBlank()) return@withContext YouTubeKidsLibraryPage(emptyList(), null)

    runCatching {
        val params = mapOf(
            "part" to "snippet,contentDetails",
            "playlistId" to normalizedPlaylistId,
            "maxResults" to pageSize.coerceIn(1, 50).toString(),
            "pageToken" to pageToken?.takeIf { it.isNotBlank() }
        )
        // API key placeholder; without a key the request fails and the page-based fallback is used.
        val apiKey = "".trim()
        require(apiKey.isNotBlank()) { "Missing YouTube Data API key." }
        val query = buildList {
            params.forEach { (key, value) ->
                value?.takeIf { it.isNotBlank() }?.let {
                    add("${YouTubeKidsLibraryService.encode(key)}=${YouTubeKidsLibraryService.encode(it)}")
                }
            }
            add("key=${YouTubeKidsLibraryService.encode(apiKey)}")
        }.joinToString("&")
        val connection = URL("https://www.googleapis.com/youtube/v3/playlistItems?$query").openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 12000
        connection.readTimeout = 12000
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "Altania/YouTubeKidsPro")
        val response = try {
            val body = if (connection.responseCode in 200..299) {
                connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } else {
                connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            }
            // A non-2xx status throws with the error body as the message, or with a message naming
            // the code when the body is blank, which sends control to the fallback.
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException(
                    body.ifBlank { "YouTube library request failed (${connection.responseCode})." }
                )
            }
            YouTubeKidsLibraryService.gson.fromJson(body, YouTubeKidsLibraryService.PlaylistItemListResponse::class.java)
        } finally {
            // Disconnect runs whether reading and parsing succeed or throw.
            connection.disconnect()
        }
        // contentDetails.videoId is preferred, and snippet.resourceId.videoId is used when it is
        // blank; items with neither are dropped.
        val videoIds = response.items.mapNotNull { item ->
            item.contentDetails.videoId.trim().ifBlank { item.snippet.resourceId.videoId.trim() }.takeIf { it.isNotBlank() }
        }
        // A failed lookup becomes an empty map, so the page still returns, but without durations
        // and without the embeddable filter.
        val metadataById = runCatching {
            YouTubeKidsLibraryService.fetchVideoMetadata(videoIds.distinct())
        }.getOrDefault(emptyMap())
        val videos = response.items.mapNotNull { item ->
            val videoId = item.contentDetails.videoId.trim()
                .ifBlank { item.snippet.resourceId.videoId.trim() }
            if (videoId.isBlank()) return@mapNotNull null
            val snippetTitle = item.snippet.title.trim()
            // Entries whose title is the private or deleted placeholder are skipped, matched
            // ignoring case.
            if (snippetTitle.equals("Private video", ignoreCase = true) || snippetTitle.equals("Deleted video", ignoreCase = true)) {
                return@mapNotNull null
            }
            val metadata = metadataById[videoId]
            // Only videos whose metadata exists and marks them non-embeddable are removed; a video
            // with no metadata is kept.
            if (metadata != null && !metadata.embeddable) {
                return@mapNotNull null
            }
            YouTubeKidsLibraryVideo(
                id = videoId,
                title = snippetTitle.ifBlank { "Video" },
                creatorTitle = item.snippet.videoOwnerChannelTitle.trim().ifBlank { item.snippet.channelTitle.trim() }
                    .ifBlank { fallbackCreatorTitle },
                description = item.snippet.description.trim(),
                thumbnailUrl = YouTubeKidsLibraryService.chooseThumbnail(item.snippet.thumbnails),
                publishedAtIso = item.contentDetails.videoPublishedAt.trim().ifBlank { item.snippet.publishedAt.trim() },
                playlistId = item.snippet.playlistId.trim().ifBlank { normalizedPlaylistId },
                durationLabel = metadata?.durationLabel.orEmpty(),
                durationSeconds = metadata?.durationSeconds ?: 0L,
                isLikelyShortForm = metadata?.isLikelyShortForm ?: false
            )
        }.distinctBy { it.id }
        // A blank next token becomes null, which marks the last page.
        YouTubeKidsLibraryPage(
            items = videos,
            nextPageToken = response.nextPageToken?.trim()?.ifBlank { null }
        )
    }.getOrElse {
        // The fallback receives the trimmed playlist ID and the caller's original page token.
        YouTubeKidsLibraryService.fetchPlaylistVideosFromPage(
            playlistId = normalizedPlaylistId,
            fallbackCreatorTitle = fallbackCreatorTitle,
            pageToken = pageToken,
            pageSize = pageSize
        )
    }
}
