package com.lorriRix.data

import com.lorriRix.model.AllowedChannel
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object YouTubeKidsLibraryService {
    private const val API_BASE_URL = "https://www.googleapis.com/youtube/v3/"
    private const val USER_AGENT = "Altania/YouTubeKidsPro"
    private val gson = Gson()

    private inline fun <reified T> request(endpoint: String, query: Map<String, String?>): T {
            val apiKey = "".trim()
            if (apiKey.isBlank()) {
                throw IllegalArgumentException("Missing YouTube Data API key.")
            }
        
            // Blank or missing values are left out; the API key is always appended last.
            val queryString = buildList {
                query.forEach { (key, value) ->
                    value?.takeIf { it.isNotBlank() }?.let { add("${encode(key)}=${encode(it)}") }
                }
                add("key=${encode(apiKey)}")
            }.joinToString("&")
        
            val url = URL("$API_BASE_URL$endpoint?$queryString")
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 12_000
                readTimeout = 12_000
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", USER_AGENT)
            }
        
            try {
                // The body is read from the error stream on failure, which can be null, so it
                // falls back to an empty string.
                val body = if (connection.responseCode in 200..299) {
                    connection.inputStream.bufferedReader().use { it.readText() }
                } else {
                    connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                }
        
                // A non-2xx status throws with the server's body as the message, or a status-code
                // message when that body is blank.
                if (connection.responseCode !in 200..299) {
                    throw IllegalStateException(
                        body.ifBlank { "YouTube library request failed (${connection.responseCode})." }
                    )
                }
        
                // T is reified, so Gson maps into the caller's type; type arguments of T are
                // erased at runtime.
                return gson.fromJson(body, T::class.java)
            } finally {
                // Runs whether reading or parsing succeeded or threw.
                connection.disconnect()
            }
        }

    /**
     * The largest size wins; null or blank URLs are skipped, and the result is empty when none
     * remain.
     */
    private fun chooseThumbnail(thumbnails: ThumbnailGroup): String {
        return listOf(
            thumbnails.maxres,
            thumbnails.standard,
            thumbnails.high,
            thumbnails.medium,
            thumbnails.default
        )
            .mapNotNull { it?.url?.trim() }
            .firstOrNull { it.isNotBlank() }
            .orEmpty()
    }

    private fun extractHandle(channel: AllowedChannel): String {
        val rawValue = channel.channelId.trim()
        return when {
            rawValue.startsWith("@") -> rawValue.removePrefix("@").substringBefore('/').substringBefore('?').trim()
            bareHandleCandidate(rawValue) != null -> bareHandleCandidate(rawValue).orEmpty()
            channel.channelUrl.contains("/@") -> channel.channelUrl.substringAfter("/@").substringBefore('/').substringBefore('?').trim()
            bareHandleCandidate(channel.title) != null -> bareHandleCandidate(channel.title).orEmpty()
            bareHandleCandidate(channel.playlistId) != null -> bareHandleCandidate(channel.playlistId).orEmpty()
            else -> ""
        }
    }

    /**
     * Form encoding, so a space becomes '+'.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

    private fun fetchRecentVideosFromChannelPage(
        channel: AllowedChannel,
        pageToken: String?,
        pageSize: Int
    ): YouTubeKidsLibraryPage<YouTubeKidsLibraryVideo> {
        // The channel page is only read once, so any continuation token yields an empty page.
        if (!pageToken.isNullOrBlank()) {
            return YouTubeKidsLibraryPage(items = emptyList())
        }
        // When the page can't be fetched, RSS is tried, then an empty page.
        val html = fetchYouTubeHtml(channelPageUrl(channel, "videos"))
            ?: return fetchRecentVideosFromRss(channel, pageSize) ?: YouTubeKidsLibraryPage(items = emptyList())
        val candidates = extractYouTubeInitialData(html)?.let { collectWebVideos(it) }.orEmpty()
        // Dedupe before take, so the size counts distinct ids. The size is clamped to 1..50, so 0
        // yields one item and 200 yields 50. The last argument is true only for 1 to 61 seconds
        // inclusive.
        val mappedItems = candidates
            .distinctBy { it.id }
            .take(pageSize.coerceIn(1, 50))
            .map { candidate ->
                YouTubeKidsLibraryVideo(
                    candidate.id,
                    candidate.title.ifBlank { "Video" },
                    candidate.creatorTitle.ifBlank { channel.title.ifBlank { channel.sourceLabel } },
                    candidate.description,
                    candidate.thumbnailUrl.ifBlank { "https://i.ytimg.com/vi/${candidate.id}/hqdefault.jpg" },
                    candidate.publishedAtIso,
                    candidate.playlistId,
                    candidate.durationLabel,
                    candidate.durationSeconds,
                    candidate.durationSeconds in 1L..61L
                )
            }
        // An empty mapped result also falls back to RSS, then an empty page.
        return YouTubeKidsLibraryPage(items = mappedItems).takeIf { it.items.isNotEmpty() }
            ?: fetchRecentVideosFromRss(channel, pageSize)
            ?: YouTubeKidsLibraryPage(items = emptyList())
    }

    private fun fetchPlaylistsFromChannelPage(
        channel: AllowedChannel,
        pageToken: String?,
        pageSize: Int
    ): YouTubeKidsLibraryPage<YouTubeKidsLibraryPlaylist> {
        // The channel page is only read once, so any continuation token yields an empty page.
        if (!pageToken.isNullOrBlank()) {
            return YouTubeKidsLibraryPage(items = emptyList())
        }
        val html = fetchYouTubeHtml(channelPageUrl(channel, "playlists"))
            ?: return fetchUploadsPlaylistFromRss(channel) ?: YouTubeKidsLibraryPage(items = emptyList())
        val candidates = extractYouTubeInitialData(html)?.let { collectWebPlaylists(it) }.orEmpty()
        // Same dedupe-then-clamp as videos: 0 gives one playlist, 200 gives 50.
        val mappedItems = candidates
            .distinctBy { it.id }
            .take(pageSize.coerceIn(1, 50))
            .map { candidate ->
                YouTubeKidsLibraryPlaylist(
                    id = candidate.id,
                    title = candidate.title.ifBlank { "Playlist" },
                    description = candidate.description,
                    thumbnailUrl = candidate.thumbnailUrl,
                    creatorTitle = candidate.creatorTitle.ifBlank { channel.title.ifBlank { channel.sourceLabel } },
                    itemCount = candidate.itemCount
                )
            }
        // An empty playlist result falls back to the RSS uploads playlist, then an empty page.
        return YouTubeKidsLibraryPage(items = mappedItems).takeIf { it.items.isNotEmpty() }
            ?: fetchUploadsPlaylistFromRss(channel)
            ?: YouTubeKidsLibraryPage(items = emptyList())
    }
}
