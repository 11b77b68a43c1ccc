package com.lorriRix.data

import com.lorriRix.model.AllowedChannel
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * Single shared instance; the cache map is concurrent because the fetches below run on
 * Dispatchers.IO threads and may overlap.
 */
object YouTubeKidsLibraryService {
    private const val API_BASE_URL = "https://www.googleapis.com/youtube/v3"
    private val gson = Gson()
    private val resolvedChannelCache = ConcurrentHashMap<String, ResolvedYouTubeSource>()

    /**
     * Network work runs on Dispatchers.IO, so callers may call this from the main thread.
     */
    suspend fun fetchRecentVideos(
        channel: AllowedChannel,
        pageToken: String? = null,
        pageSize: Int = 50
    ): YouTubeKidsLibraryPage<YouTubeKidsLibraryVideo> = withContext(Dispatchers.IO) {
        fetchRecentVideosPage(
            channel = channel,
            pageToken = pageToken,
            pageSize = pageSize
        )
    }

    suspend fun fetchPlaylists(
        channel: AllowedChannel,
        pageToken: String? = null,
        pageSize: Int = 50
    ): YouTubeKidsLibraryPage<YouTubeKidsLibraryPlaylist> = withContext(Dispatchers.IO) {
        fetchPlaylistsPage(
            channel = channel,
            pageToken = pageToken,
            pageSize = pageSize
        )
    }

    suspend fun fetchPlaylistVideos(
        playlistId: String,
        fallbackCreatorTitle: String,
        pageToken: String? = null,
        pageSize: Int = 50
    ): YouTubeKidsLibraryPage<YouTubeKidsLibraryVideo> = withContext(Dispatchers.IO) {
        fetchPlaylistVideosPage(
            playlistId = playlistId,
            fallbackCreatorTitle = fallbackCreatorTitle,
            pageToken = pageToken,
            pageSize = pageSize
        )
    }

    // Looks up duration and embeddable status for the given videos, keyed by trimmed video id.
    @Throws(IOException::class)
    private fun fetchVideoMetadata(videoIds: List<String>): Map<String, VideoMetadata> {
        if (videoIds.isEmpty()) {
            return emptyMap()
        }

        val params: Map<String, String?> = mapOf(
            "part" to "contentDetails,status",
            "id" to videoIds.joinToString(","),
            "maxResults" to videoIds.size.coerceIn(1, 50).toString()
        )
        val apiKey = "".trim()
        require(apiKey.isNotBlank()) { "Missing YouTube Data API key." }

        // Blank or missing parameters are left out of the query.
        val query = buildList {
            for ((key, value) in params) {
                value?.takeIf { it.isNotBlank() }?.let { add("${encode(key)}=${encode(it)}") }
            }
            add("key=${encode(apiKey)}")
        }.joinToString("&")

        val connection = URL("$API_BASE_URL/videos?$query").openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 12000
        connection.readTimeout = 12000
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "Altania/YouTubeKidsPro")

        // On a non-2xx status the server's error body becomes the exception message, or a
        // status-code message when there is none.
        val response = try {
            val body = if (connection.responseCode in 200..299) {
                connection.inputStream.bufferedReader().use { it.readText() }
            } else {
                connection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
            }
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException(
                    body.ifBlank { "YouTube library request failed (${connection.responseCode})." }
                )
            }
            gson.fromJson(body, VideosListResponse::class.java)
        } finally {
            // Runs on success and on every thrown error, so the connection is always released.
            connection.disconnect()
        }

        // Ids are trimmed as keys, so callers must look up trimmed ids; duplicate ids keep the
        // last entry.
        return response
            .items
            .associate { item ->
                val durationSeconds = toDurationSeconds(item.contentDetails.duration)
                // Only 1 to 61 seconds counts as short: 61 is short, 62 is not, and 0 never is.
                val isShort = durationSeconds in 1..61L
                item.id.trim() to VideoMetadata(
                    toFriendlyVideoLength(item.contentDetails.duration),
                    durationSeconds,
                    item.status.embeddable,
                    isShort
                )
            }
    }
}
