/*
 * Loads one page of a channel's playlists from the YouTube Data API and maps them to
 * YouTubeKidsLibraryPlaylist entries. resolveChannel supplies the channelId and a fallback creator
 * title, the request goes out over HttpURLConnection, and gson parses the JSON reply. If
 * resolution returns null or anything inside runCatching throws, the function returns
 * fetchPlaylistsFromChannelPage with the same arguments instead.
 */
package com.lorriRix.data

import com.lorriRix.data.YouTubeKidsLibraryService.PlaylistListResponse
import com.lorriRix.model.AllowedChannel
import java.net.HttpURLConnection
import java.net.URL

suspend fun YouTubeKidsLibraryService.fetchPlaylistsPage(
    channel: AllowedChannel,
    pageToken: String?,
    pageSize: Int
): YouTubeKidsLibraryPage<YouTubeKidsLibraryPlaylist> {
    runCatching {
        val source = resolveChannel(channel) ?: return@runCatching null
        // Page size is clamped to 1..50, so 0 becomes 1 and 200 becomes 50, and a blank pageToken
        // becomes null so it is left out of the query.
        val params = mapOf(
            "part" to "snippet,contentDetails",
            "channelId" to source.channelId,
            "maxResults" to pageSize.coerceIn(1, 50).toString(),
            "pageToken" to pageToken?.takeIf { it.isNotBlank() }
        )

        // The Data API key is empty in this build, so this always fails and the channel page is used instead.
        val apiKey = "".trim()
        require(apiKey.isNotBlank()) { "Missing YouTube Data API key." }

        val query = buildList {
            // Null or blank values are skipped, so a first-page request carries no pageToken; each
            // key and value passes through encode.
            params.forEach { (key, value) ->
                value?.takeIf { it.isNotBlank() }?.let { add("${encode(key)}=${encode(it)}") }
            }
            add("key=${encode(apiKey)}")
        }.joinToString("&")

        val connection = URL("https://www.googleapis.com/youtube/v3/playlists?$query")
            .openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 12000
        connection.readTimeout = 12000
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "Altania/YouTubeKidsPro")

        val response = try {
            // Both branches read the whole body so a non-2xx reply can surface the server's error
            // text, and a missing error stream gives an empty string.
            val body = if (connection.responseCode in 200..299) {
                connection.inputStream.bufferedReader().use { it.readText() }
            } else {
                connection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
            }
            if (connection.responseCode !in 200..299) {
                error(body.ifBlank { "YouTube library request failed (${connection.responseCode})." })
            }
            gson.fromJson(body, PlaylistListResponse::class.java)
        } finally {
            // Runs on success and on the thrown error alike, so the connection is released before
            // any fallback request starts.
            connection.disconnect()
        }

        YouTubeKidsLibraryPage(
            items = response.items.mapNotNull { item ->
                val playlistId = item.id.trim()
                // Items without an id are dropped, a blank title becomes "Playlist", a blank
                // channelTitle falls back to the resolved source title, and a negative itemCount
                // becomes 0.
                if (playlistId.isBlank()) return@mapNotNull null

                YouTubeKidsLibraryPlaylist(
                    id = playlistId,
                    title = item.snippet.title.trim().ifBlank { "Playlist" },
                    description = item.snippet.description.trim(),
                    thumbnailUrl = chooseThumbnail(item.snippet.thumbnails),
                    creatorTitle = item.snippet.channelTitle.trim().ifBlank { source.title },
                    itemCount = item.contentDetails.itemCount.coerceAtLeast(0)
                )
            },
            nextPageToken = response.nextPageToken?.trim()?.ifBlank { null }
        )
    }.getOrNull()?.let { return it }

    return fetchPlaylistsFromChannelPage(channel, pageToken, pageSize)
}
