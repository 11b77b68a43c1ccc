package com.lorriRix.data

import com.lorriRix.model.AllowedChannel
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

object YouTubeKidsLibraryService {

    private val gson = Gson()
    /**
     * Entries are only ever added, so a resolved source stays for the life of the process.
     */
    private val resolvedChannelCache = ConcurrentHashMap<String, ResolvedYouTubeSource>()

    // Resolves an AllowedChannel into its uploads playlist using
    // the YouTube Data API channels.list endpoint. The resolved source is cached, so resolving
    // the same channel again makes no extra API call.
    // The logic priorities:
    // 1. If a cached resolved source exists for the first non-blank of the channel's id, channelId,
    //    URL or title, return it.
    // 2. If the channelId starts with UC, call channels(id=UCxxx) directly.
    // 3. If a handle can be extracted from the channel, call channels(forHandle=handle).
    // 4. Otherwise, ask YouTubeChannelResolver.resolve() for a channel ID and call channels(id=...).
    // 5. Given a ChannelItem, derive the uploads playlist ID (either from
    //    the API's contentDetails.relatedPlaylists.uploads or by swapping the UC prefix for UU).
    // If neither works, the function returns null.
    fun resolveChannel(channel: AllowedChannel): ResolvedYouTubeSource? {
        val cacheKey = buildList {
            add(channel.id.trim())
            add(channel.channelId.trim())
            add(channel.channelUrl.trim())
            add(channel.title.trim())
        }.firstOrNull { it.isNotBlank() }.orEmpty()
        resolvedChannelCache[cacheKey]?.let { return it }

        // Calls channels.list with the given parameters; blank or null values are left out.
        fun fetchChannels(params: Map<String, String?>): ChannelListResponse {
            val apiKey = "".trim()
            require(apiKey.isNotBlank()) { "Missing YouTube Data API key." }
            val query = buildList {
                params.forEach { (key, value) ->
                    value?.takeIf { it.isNotBlank() }?.let { add("${encode(key)}=${encode(it)}") }
                }
                add("key=${encode(apiKey)}")
            }.joinToString("&")
            val connection = URL("https://www.googleapis.com/youtube/v3/channels?$query")
                .openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 12000
            connection.readTimeout = 12000
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "Altania/YouTubeKidsPro")
            try {
                val body = if (connection.responseCode in 200..299) {
                    // HttpURLConnection throws when inputStream is read on an error status, so the
                    // body is read from errorStream instead, which may be null.
                    connection.inputStream.bufferedReader().use { it.readText() }
                } else {
                    connection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                }
                if (connection.responseCode !in 200..299) {
                    // The server's error body becomes the exception message; the status code is
                    // used only when that body is blank.
                    error(body.ifBlank { "YouTube library request failed (${connection.responseCode})." })
                }
                return gson.fromJson(body, ChannelListResponse::class.java)
            } finally {
                connection.disconnect()
            }
        }

        val channelId = channel.channelId.trim()
        val handle = extractHandle(channel)
        val channelItem = when {
            channelId.startsWith("UC") -> fetchChannels(
                mapOf(
                    "part" to "snippet,contentDetails",
                    "id" to channelId,
                    "maxResults" to "1"
                )
            )
            else -> {
                when {
                    handle.isNotBlank() -> fetchChannels(
                        mapOf(
                            "part" to "snippet,contentDetails",
                            "forHandle" to handle,
                            "maxResults" to "1"
                        )
                    )
                    else -> {
                        val resolved = YouTubeChannelResolver.resolve(channel) ?: return null
                        fetchChannels(
                            mapOf(
                                "part" to "snippet,contentDetails",
                                "id" to resolved.channelId,
                                "maxResults" to "1"
                            )
                        )
                    }
                }
            }
        }.items.firstOrNull() ?: return null

        val uploadsPlaylistId = channelItem.contentDetails.relatedPlaylists.uploads
            .trim()
            .ifBlank {
                // Fallback example: channel id "UCabc123" gives uploads playlist "UUabc123"; the
                // length check keeps the result from being just "UU".
                channelItem.id.trim()
                    .takeIf { it.startsWith("UC") && it.length > 2 }
                    ?.let { "UU${it.drop(2)}" }
                    .orEmpty()
            }

        // Not cached, so the next call retries.
        if (uploadsPlaylistId.isBlank()) {
            return null
        }

        return ResolvedYouTubeSource(
            channelItem.id.trim(),
            channelItem.snippet.title.trim().ifBlank { channel.title.trim() },
            uploadsPlaylistId
        ).also { resolvedChannelCache[cacheKey] = it }
    }

}
