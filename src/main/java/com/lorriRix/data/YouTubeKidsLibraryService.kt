/*
 * Builds a children's video library from allowed YouTube channels. It uses three sources: the Data
 * API (videos and channels endpoints), the ytInitialData JSON embedded in channel and playlist
 * HTML pages, and the public RSS feeds. The suspend entry points move the blocking work onto
 * Dispatchers.IO and hand it to page functions. The HTML scraping paths fall back to RSS when a
 * page can't be fetched or yields no items, and they never page: any continuation token gives an
 * empty page. Channel resolutions are cached in a shared concurrent map, and the data classes at
 * the end mirror the API JSON or hold scrape results before they become library videos and
 * playlists.
 */
package com.lorriRix.data

import com.lorriRix.model.AllowedChannel
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory

/**
 * A singleton, so the Gson instance and the resolved-channel cache are shared by every caller in
 * the process.
 */
object YouTubeKidsLibraryService {
    /**
     * Base for the Data API calls made by fetchVideoMetadata and request; the channels lookup
     * inside resolveChannel writes the same host out in full.
     */
    private const val API_BASE_URL = "https://www.googleapis.com/youtube/v3"
    internal val gson = Gson()

    /**
     * All network access below uses blocking HttpURLConnection, so the three public fetchers wrap
     * their page functions in withContext(Dispatchers.IO) to keep callers on other dispatchers
     * unblocked.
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
    internal fun fetchVideoMetadata(videoIds: List<String>): Map<String, VideoMetadata> {
        // An empty id list returns at once, without building a URL or opening a connection.
        if (videoIds.isEmpty()) {
            return emptyMap()
        }

        // The values are nullable so the shared query builder can drop them. maxResults is clamped
        // to 1..50, so 3 ids send "3" and 80 ids send "50", while all 80 ids still go into the id
        // parameter.
        val params: Map<String, String?> = mapOf(
            "part" to "contentDetails,status",
            "id" to videoIds.joinToString(","),
            "maxResults" to videoIds.size.coerceIn(1, 50).toString()
        )
        val apiKey = "".trim()
        // require throws IllegalArgumentException with this message before any connection is
        // opened.
        require(apiKey.isNotBlank()) { "Missing YouTube Data API key." }

        // Blank or missing parameters are left out of the query.
        val query = buildList {
            for ((key, value) in params) {
                // Both the name and the value pass through encode, so the comma in
                // "contentDetails,status" is sent as %2C.
                value?.takeIf { it.isNotBlank() }?.let { add("${encode(key)}=${encode(it)}") }
            }
            // The key is added after the loop, so it is always the last parameter and is never
            // skipped.
            add("key=${encode(apiKey)}")
        }.joinToString("&")

        // openConnection does not contact the server; the request is sent when responseCode is
        // first read below.
        val connection = URL("$API_BASE_URL/videos?$query").openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        // Connect and read timeouts are 12 seconds each; running out throws out of this method.
        connection.connectTimeout = 12000
        connection.readTimeout = 12000
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "Altania/YouTubeKidsPro")

        val response = try {
            // On a 2xx code the body comes from inputStream; otherwise it comes from errorStream,
            // which can be null and then gives an empty body.
            val body = if (connection.responseCode in 200..299) {
                connection.inputStream.bufferedReader().use { it.readText() }
            } else {
                connection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
            }
            // Any non-2xx code throws IllegalStateException whose message is the error body, or,
            // when that is blank, a generic text with the code, for example "YouTube library
            // request failed (403).".
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException(
                    body.ifBlank { "YouTube library request failed (${connection.responseCode})." }
                )
            }
            gson.fromJson(body, VideosListResponse::class.java)
        } finally {
            // The finally block disconnects after a parsed response and after a thrown exception
            // alike.
            connection.disconnect()
        }

        // associate keys each entry by its trimmed id; if an id repeats, the later item replaces
        // the earlier one.
        return response
            .items
            .associate { item ->
                val durationSeconds = item.contentDetails.duration.toDurationSeconds()
                // The short-form flag covers 1..61 seconds: "PT45S" gives 45 and is short, "PT2M"
                // gives 120 and is not, and an unparseable duration gives 0 and is not.
                val isShort = durationSeconds in 1..61L
                // The arguments are positional in VideoMetadata's order: friendly label, seconds,
                // embeddable flag, then the short flag.
                item.id.trim() to VideoMetadata(
                    item.contentDetails.duration.toFriendlyVideoLength(),
                    durationSeconds,
                    item.status.embeddable,
                    isShort
                )
            }
    }

    /**
     * Lives as long as the process; the code shown only adds to it. Only successful resolutions
     * are stored, so a channel that resolved to null is tried again on the next call.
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
        // Only the first non-blank field counts, so two channels with the same id share one entry
        // even when their URLs or titles differ.
        val cacheKey = buildList {
            add(channel.id.trim())
            add(channel.channelId.trim())
            add(channel.channelUrl.trim())
            add(channel.title.trim())
        }.firstOrNull { it.isNotBlank() }.orEmpty()
        // A cache hit returns before any handle extraction or API request.
        resolvedChannelCache[cacheKey]?.let { return it }

        // Calls channels.list with the given parameters; blank or null values are left out.
        fun fetchChannels(params: Map<String, String?>): ChannelListResponse {
            // The same query and response handling as fetchVideoMetadata, repeated locally for the
            // channels endpoint.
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
                    connection.inputStream.bufferedReader().use { it.readText() }
                } else {
                    connection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                }
                if (connection.responseCode !in 200..299) {
                    // error throws IllegalStateException, so channel failures surface like the
                    // other request failures.
                    error(body.ifBlank { "YouTube library request failed (${connection.responseCode})." })
                }
                // This return exits only the local fetchChannels, handing the parsed response back
                // to the when branch that called it.
                return gson.fromJson(body, ChannelListResponse::class.java)
            } finally {
                connection.disconnect()
            }
        }

        // A "UC" prefix on the trimmed channelId is what selects the direct id lookup below.
        val channelId = channel.channelId.trim()
        // Computed before the when, even when the UC branch makes it unused.
        val handle = extractHandle(channel)
        val channelItem = when {
            // maxResults is 1 because only the first returned item is used.
            channelId.startsWith("UC") -> fetchChannels(
                mapOf(
                    "part" to "snippet,contentDetails",
                    "id" to channelId,
                    "maxResults" to "1"
                )
            )
            else -> {
                when {
                    // The forHandle lookup is tried only when channelId lacks the UC prefix and
                    // extractHandle found a handle.
                    handle.isNotBlank() -> fetchChannels(
                        mapOf(
                            "part" to "snippet,contentDetails",
                            "forHandle" to handle,
                            "maxResults" to "1"
                        )
                    )
                    else -> {
                        // When the resolver gives null, resolveChannel returns null at once and
                        // nothing is cached.
                        val resolved = YouTubeChannelResolver.resolve(channel) ?: return null
                        // Failures inside fetchChannels are not caught here:
                        // IllegalArgumentException, IllegalStateException and IOException all
                        // propagate out of resolveChannel to its caller.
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

        // For example, a blank uploads field with item id "UCabc123" becomes "UUabc123"; the
        // length check keeps a bare "UC" from turning into "UU".
        val uploadsPlaylistId = channelItem.contentDetails.relatedPlaylists.uploads
            .trim()
            .ifBlank {
                channelItem.id.trim()
                    .takeIf { it.startsWith("UC") && it.length > 2 }
                    ?.let { "UU${it.drop(2)}" }
                    .orEmpty()
            }

        // A source is only built when an uploads playlist id exists, so every
        // ResolvedYouTubeSource returned here has a non-blank uploadsPlaylistId.
        if (uploadsPlaylistId.isBlank()) {
            return null
        }

        // The title falls back to the configured channel title when the API snippet title is
        // blank, and the result is stored under the same key that was checked at the start.
        return ResolvedYouTubeSource(
            channelItem.id.trim(),
            channelItem.snippet.title.trim().ifBlank { channel.title.trim() },
            uploadsPlaylistId
        ).also { resolvedChannelCache[cacheKey] = it }
    }

    /**
     * Sent only by request; the HTML and RSS fetchers use their own User-Agent values.
     */
    private const val API_USER_AGENT = "Altania/YouTubeKidsPro"

    /**
     * Generic form of the API GET: inline with a reified T, so T::class.java names the concrete
     * response class at each call site. A blank key throws IllegalArgumentException explicitly
     * instead of through require.
     */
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
        
            // The endpoint is joined onto the base path, so "videos" becomes API_BASE_URL +
            // "/videos?" + the query.
            val url = URL("$API_BASE_URL/$endpoint?$queryString")
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 12_000
                readTimeout = 12_000
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", API_USER_AGENT)
            }
        
            try {
                val body = if (connection.responseCode in 200..299) {
                    connection.inputStream.bufferedReader().use { it.readText() }
                } else {
                    // orEmpty gives the same empty-string fallback as the elvis form in the other
                    // request builders when errorStream is null.
                    connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                }
        
                if (connection.responseCode !in 200..299) {
                    throw IllegalStateException(
                        body.ifBlank { "YouTube library request failed (${connection.responseCode})." }
                    )
                }
        
                // Because T is reified, Gson gets the real class, although type arguments of a
                // generic T would still be erased.
                return gson.fromJson(body, T::class.java)
            } finally {
                connection.disconnect()
            }
        }

    /**
     * Ranks sizes from maxres down to default, skipping null or blank URLs. For example, maxres
     * null, standard "" and high "h.jpg" give "h.jpg"; if nothing is usable the result is "".
     */
    internal fun chooseThumbnail(thumbnails: ThumbnailGroup): String {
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
     * Uses URLEncoder's form encoding in UTF-8, so a space becomes "+" and reserved characters
     * become percent escapes.
     */
    internal fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

    /**
     * Reads the channel's videos tab HTML, pulls candidates out of ytInitialData, removes
     * duplicate ids, limits the count and maps each one to a library video. The RSS feed is used
     * when the page can't be fetched or yields nothing. pageSize is clamped to 1..50, so 0 gives
     * one item and 200 gives fifty.
     */
    internal fun fetchRecentVideosFromChannelPage(
        channel: AllowedChannel,
        pageToken: String?,
        pageSize: Int
    ): YouTubeKidsLibraryPage<YouTubeKidsLibraryVideo> {
        // The channel page is only read once, so any continuation token yields an empty page.
        if (!pageToken.isNullOrBlank()) {
            return YouTubeKidsLibraryPage(items = emptyList())
        }
        // channelPageUrl returns "" when it finds no base; fetchYouTubeHtml then returns null and
        // the RSS path runs.
        val html = fetchYouTubeHtml(channelPageUrl(channel, "videos"))
            ?: return fetchRecentVideosFromRss(channel, pageSize) ?: YouTubeKidsLibraryPage(items = emptyList())
        // A missing or unparseable ytInitialData gives an empty list, which leads to the RSS
        // fallback at the end.
        val candidates = extractYouTubeInitialData(html)?.let { collectWebVideos(it) }.orEmpty()
        // Duplicates are removed before take, so repeated renderers of one video don't use up page
        // slots.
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
        // A page is returned only if it has items; otherwise RSS is tried, and if that also fails
        // the result is an explicit empty page.
        return YouTubeKidsLibraryPage(items = mappedItems).takeIf { it.items.isNotEmpty() }
            ?: fetchRecentVideosFromRss(channel, pageSize)
            ?: YouTubeKidsLibraryPage(items = emptyList())
    }

    /**
     * Follows the same steps as the videos version, but reads the playlists tab. Its fallback is a
     * single synthetic uploads playlist built from the RSS feed.
     */
    internal fun fetchPlaylistsFromChannelPage(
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
        return YouTubeKidsLibraryPage(items = mappedItems).takeIf { it.items.isNotEmpty() }
            ?: fetchUploadsPlaylistFromRss(channel)
            ?: YouTubeKidsLibraryPage(items = emptyList())
    }

    /**
     * Blocking and not suspend, so it must be called off the main thread. It scrapes the public
     * playlist page, then falls back to the uploads RSS feed, which exists only for UU ids.
     */
    fun fetchPlaylistVideosFromPage(
        playlistId: String,
        fallbackCreatorTitle: String,
        pageToken: String?,
        pageSize: Int
    ): YouTubeKidsLibraryPage<YouTubeKidsLibraryVideo> {
        if (!pageToken.isNullOrBlank()) return YouTubeKidsLibraryPage(emptyList())
        val safePlaylistId = playlistId.trim()
        if (safePlaylistId.isBlank()) return YouTubeKidsLibraryPage(emptyList())
        // The playlist id is URL-encoded; the other query parameters are fixed.
        val playlistUrl = "https://www.youtube.com/playlist?list=${encode(safePlaylistId)}&ucbcb=1&hl=en&gl=US"
        // If the page can't be fetched, the RSS route is tried, and an empty page is returned when
        // that gives null.
        val html = fetchYouTubeHtml(playlistUrl)
            ?: return fetchRecentVideosFromUploadsPlaylistId(
                playlistId = safePlaylistId,
                fallbackCreatorTitle = fallbackCreatorTitle,
                pageSize = pageSize
            ) ?: YouTubeKidsLibraryPage(emptyList())
        val initialData = extractYouTubeInitialData(html)
        // Candidates come first from walking ytInitialData. The regex scan of the raw HTML runs
        // only when that walk finds nothing, including when ytInitialData is missing.
        val candidates = initialData
            ?.let { collectWebVideos(it) }
            .orEmpty()
            .ifEmpty { collectPlaylistVideosFromHtml(html, safePlaylistId, fallbackCreatorTitle) }
            .distinctBy { it.id }
            .take(pageSize.coerceIn(1, 50))

        // Every video is stamped with the requested playlist id, whatever playlist id the scraped
        // renderer carried.
        val videos = candidates.map { candidate ->
            YouTubeKidsLibraryVideo(
                id = candidate.id,
                title = candidate.title.ifBlank { "Video" },
                creatorTitle = candidate.creatorTitle.ifBlank { fallbackCreatorTitle },
                description = candidate.description,
                thumbnailUrl = candidate.thumbnailUrl.ifBlank { "https://i.ytimg.com/vi/${candidate.id}/hqdefault.jpg" },
                publishedAtIso = candidate.publishedAtIso,
                playlistId = safePlaylistId,
                durationLabel = candidate.durationLabel,
                durationSeconds = candidate.durationSeconds,
                // Videos of up to 61 seconds count as shorts.
                isLikelyShortForm = candidate.durationSeconds in 1L..61L
            )
        }
        // An empty scrape gets the same RSS fallback as a failed fetch.
        return YouTubeKidsLibraryPage(videos)
            .takeIf { it.items.isNotEmpty() }
            ?: fetchRecentVideosFromUploadsPlaylistId(
                playlistId = safePlaylistId,
                fallbackCreatorTitle = fallbackCreatorTitle,
                pageSize = pageSize
            ) ?: YouTubeKidsLibraryPage(emptyList())
    }

    /**
     * Only uploads playlists have an RSS equivalent, so this returns null for any other id. The
     * feed has no durations, so labels stay blank, seconds are 0 and nothing is flagged as short.
     */
    private fun fetchRecentVideosFromUploadsPlaylistId(
        playlistId: String,
        fallbackCreatorTitle: String,
        pageSize: Int
    ): YouTubeKidsLibraryPage<YouTubeKidsLibraryVideo>? {
        val safeUploadsId = playlistId.trim()
        // An uploads playlist id (UU...) maps to its channel id (UC...).
        val channelId = if (safeUploadsId.startsWith("UU") && safeUploadsId.length > 2) {
            "UC${safeUploadsId.drop(2)}"
        } else {
            // Any id without the UU prefix, or one that is just "UU", ends here.
            return null
        }
        val xml = fetchText(
            url = "https://www.youtube.com/feeds/videos.xml?channel_id=${encode(channelId)}",
            accept = "application/rss+xml, application/xml, text/xml"
        ) ?: return null
        // Unparseable XML gives null, and the caller then falls back to an empty page.
        val feed = parseRssFeed(xml) ?: return null
        return YouTubeKidsLibraryPage(
            feed.videos.take(pageSize.coerceIn(1, 50)).map { video ->
                YouTubeKidsLibraryVideo(
                    id = video.id,
                    title = video.title.ifBlank { "Video" },
                    creatorTitle = feed.title.ifBlank { fallbackCreatorTitle },
                    description = video.description,
                    thumbnailUrl = video.thumbnailUrl.ifBlank { "https://i.ytimg.com/vi/${video.id}/hqdefault.jpg" },
                    publishedAtIso = video.publishedAtIso,
                    playlistId = playlistId,
                    durationLabel = "",
                    durationSeconds = 0L,
                    isLikelyShortForm = false
                )
            }
        )
    }

    /**
     * Maps the channel's RSS entries to videos, limited to 1..50 items. The creator comes from the
     * feed title, then the channel title, then sourceLabel. Duration fields stay empty because the
     * feed has none.
     */
    private fun fetchRecentVideosFromRss(
        channel: AllowedChannel,
        pageSize: Int
    ): YouTubeKidsLibraryPage<YouTubeKidsLibraryVideo>? {
        val feed = fetchRssFeed(channel) ?: return null
        return YouTubeKidsLibraryPage(
            feed.videos.take(pageSize.coerceIn(1, 50)).map { video ->
                YouTubeKidsLibraryVideo(
                    id = video.id,
                    title = video.title.ifBlank { "Video" },
                    creatorTitle = feed.title.ifBlank { channel.title.ifBlank { channel.sourceLabel } },
                    description = video.description,
                    thumbnailUrl = video.thumbnailUrl.ifBlank { "https://i.ytimg.com/vi/${video.id}/hqdefault.jpg" },
                    publishedAtIso = video.publishedAtIso,
                    playlistId = feed.uploadsPlaylistId,
                    durationLabel = "",
                    durationSeconds = 0L,
                    isLikelyShortForm = false
                )
            }
        )
    }

    /**
     * Returns a one-item page describing the channel's uploads as a playlist; itemCount is the
     * number of entries in the feed, not the channel's total uploads. Returns null when the feed
     * or its uploads id is missing.
     */
    private fun fetchUploadsPlaylistFromRss(channel: AllowedChannel): YouTubeKidsLibraryPage<YouTubeKidsLibraryPlaylist>? {
        val feed = fetchRssFeed(channel) ?: return null
        val uploadsId = feed.uploadsPlaylistId.takeIf { it.isNotBlank() } ?: return null
        return YouTubeKidsLibraryPage(
            listOf(
                YouTubeKidsLibraryPlaylist(
                    id = uploadsId,
                    title = "Recent uploads",
                    description = "Latest approved videos from ${feed.title.ifBlank { channel.title.ifBlank { channel.sourceLabel } }}.",
                    thumbnailUrl = feed.videos.firstOrNull()?.thumbnailUrl.orEmpty(),
                    creatorTitle = feed.title.ifBlank { channel.title.ifBlank { channel.sourceLabel } },
                    itemCount = feed.videos.size
                )
            )
        )
    }

    /**
     * The sequence fetches lazily: URLs are tried in order, and the rest are skipped once one
     * parses into a feed with videos or a channel id.
     */
    private fun fetchRssFeed(channel: AllowedChannel): RssFeed? {
        return rssFeedUrls(channel)
            .asSequence()
            .mapNotNull { url -> fetchText(url, "application/rss+xml, application/xml, text/xml") }
            .mapNotNull(::parseRssFeed)
            .firstOrNull { it.videos.isNotEmpty() || it.channelId.isNotBlank() }
    }

    private fun rssFeedUrls(channel: AllowedChannel): List<String> {
        val channelId = channel.channelId.trim().takeIf { it.startsWith("UC") }
            ?: channel.channelUrl.trim().substringAfter("/channel/", "").substringBefore('/').substringBefore('?').takeIf { it.startsWith("UC") }
        // When extractHandle finds nothing, the last URL segment is used, except when it is a
        // "videos" or "playlists" tab name.
        val handle = extractHandle(channel).ifBlank {
            channel.channelUrl.trim()
                .substringAfterLast('/')
                .substringBefore('?')
                .removePrefix("@")
                .takeIf { it.isNotBlank() && !it.equals("videos", ignoreCase = true) && !it.equals("playlists", ignoreCase = true) }
                .orEmpty()
        }
        return buildList {
            if (channelId != null) add("https://www.youtube.com/feeds/videos.xml?channel_id=${encode(channelId)}")
            if (handle.isNotBlank()) add("https://www.youtube.com/feeds/videos.xml?user=${encode(handle)}")
        }.distinct()
    }

    /**
     * Any non-2xx code or exception while connecting or reading gives null. The URL constructor
     * and openConnection run outside runCatching, so their exceptions still propagate. The
     * connection is always disconnected after the body is read or the attempt fails.
     */
    private fun fetchText(url: String, accept: String): String? {
        // The as? cast gives null instead of throwing when the URL does not open an HTTP
        // connection.
        val connection = (URL(youTubeUrl(url)).openConnection() as? HttpURLConnection) ?: return null
        return runCatching {
            connection.requestMethod = "GET"
            connection.connectTimeout = 12000
            connection.readTimeout = 12000
            connection.useCaches = false
            connection.setRequestProperty("Accept", accept)
            connection.setRequestProperty("Accept-Language", "en-US,en;q=0.9")
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 Altania/YouTubeKidsPro")
            val code = connection.responseCode
            // return@runCatching leaves only the lambda, so a bad status becomes a null result
            // instead of an exception.
            if (code !in 200..299) return@runCatching null
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.getOrNull().also {
            connection.disconnect()
        }
    }

    /**
     * A desktop-browser-style agent string, sent only by fetchYouTubeHtml.
     */
    private const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36 Altania/YouTubeKidsPro"

    /**
     * Parses with namespace awareness off, so prefixed tags are matched by their literal names
     * such as "yt:channelId" and "media:thumbnail". Each parser feature is set inside runCatching,
     * so a parser that lacks a feature still parses; any parse failure returns null.
     */
    internal fun parseRssFeed(xml: String): RssFeed? {
        val document = runCatching {
            DocumentBuilderFactory.newInstance().apply {
                isNamespaceAware = false
                runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
                runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
                runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            }.newDocumentBuilder().parse(ByteArrayInputStream(xml.toByteArray(Charsets.UTF_8)))
        }.getOrNull() ?: return null
        val root = document.documentElement ?: return null

        // getElementsByTagName searches all descendants, so this takes the first title in document
        // order, which precedes the entry titles when the feed header comes first.
        val title = xmlDecoded(root.firstText("title"))
        val channelId = root.firstText("yt:channelId").takeIf { it.startsWith("") }
            ?: root.firstHref("link").substringAfter("/channel/", "").substringBefore('/').substringBefore('?').takeIf { it.startsWith("") }
            ?: ""
        // Entries whose id text is blank are dropped, and repeated ids keep their first entry.
        val videos = root.elements("entry").mapNotNull { entry ->
            val videoId = entry.firstText("").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            RssVideo(
                id = videoId,
                title = xmlDecoded(entry.firstText("title")),
                description = xmlDecoded(entry.firstText("media:description")),
                thumbnailUrl = entry.firstElement("media:thumbnail")?.getAttribute("url")?.trim().orEmpty(),
                publishedAtIso = entry.firstText("published")
            )
        }.distinctBy { it.id }
        // The uploads id swaps the first two characters of the channel id for "UU"; for example,
        // "UCabc" becomes "UUabc". Ids of length two or less give "".
        val uploadsPlaylistId = channelId.takeIf { it.startsWith("") && it.length > 2 }?.let { "UU${it.drop(2)}" }.orEmpty()
        return RssFeed(channelId = channelId, title = title, uploadsPlaylistId = uploadsPlaylistId, videos = videos)
    }

    /**
     * Collects every descendant element with the tag, not only direct children; non-Element nodes
     * are skipped.
     */
    private fun Element.elements(tagName: String): List<Element> {
        val nodes = getElementsByTagName(tagName)
        return (0 until nodes.length).mapNotNull { index -> nodes.item(index) as? Element }
    }

    private fun Element.firstElement(tagName: String): Element? = elements(tagName).firstOrNull()

    /**
     * Returns the trimmed text of the first match, or "" when the tag is absent.
     */
    private fun Element.firstText(tagName: String): String = firstElement(tagName)?.textContent?.trim().orEmpty()

    /**
     * Returns the trimmed href of the first qualifying element, or "" when none qualifies.
     */
    private fun Element.firstHref(tagName: String): String {
        return elements(tagName)
            .firstOrNull { it.hasAttribute("href") || it.hasAttribute("") }
            ?.getAttribute("href")
            ?.trim()
            .orEmpty()
    }

    /**
     * Only trims: the DOM parser has already expanded XML entities such as &amp; in textContent.
     */
    private fun xmlDecoded(value: String): String = value
        .trim()
    private fun channelPageUrl(channel: AllowedChannel, tab: String): String {
        val handle = extractHandle(channel)
        val configuredChannelUrl = channel.channelUrl.trim()
        val base = when {
            configuredChannelUrl.startsWith("http://", ignoreCase = true) ||
                configuredChannelUrl.startsWith("https://", ignoreCase = true) -> configuredChannelUrl
            bareHandleCandidate(configuredChannelUrl) != null -> "https://www.youtube.com/@${bareHandleCandidate(configuredChannelUrl)}"
            else -> ""
        }.ifBlank {
            handle.takeIf { it.isNotBlank() }?.let { "https://www.youtube.com/@$it" }
        }.orEmpty().ifBlank {
            channel.channelId.trim().takeIf { it.startsWith("") }?.let { "https://www.youtube.com/channel/$it" }
        }.orEmpty()
        // An empty return makes fetchYouTubeHtml return null, so callers fall through to RSS.
        if (base.isBlank()) return ""
        val cleanBase = base.substringBefore('?').trimEnd(*charArrayOf()).let {
            when {
                it.endsWith("/videos", ignoreCase = true) -> it.removeSuffix("/videos")
                it.endsWith("/playlists", ignoreCase = true) -> it.removeSuffix("/playlists")
                else -> it
            }
        }
        val canonicalBase = rewriteKnownYouTubeChannelAlias(cleanBase)
        return "$canonicalBase/$tab"
    }

    private fun rewriteKnownYouTubeChannelAlias(value: String): String {
        val base = value.trimEnd(*charArrayOf())
        return when {
            base.equals("https://www.youtube.com/@NationalGeographicKids", ignoreCase = true) ->
                "https://www.youtube.com/@natgeokids"
            base.equals("https://youtube.com/@NationalGeographicKids", ignoreCase = true) ->
                "https://www.youtube.com/@natgeokids"
            else -> base
        }
    }

    /**
     * Takes a raw value as a handle only after stripping "@" and cutting at "/" or "?". It is
     * rejected when shorter than 2 or longer than 64 characters, when it holds anything besides
     * letters, digits, "_", "-" or ".", or when it starts with one of the listed id prefixes such
     * as "UU", "OLAK" or "LL". "Fun Kids" fails on its space and "a" on its length.
     */
    private fun bareHandleCandidate(value: String): String? {
        val candidate = value.trim()
            .removePrefix("@")
            .substringBefore('/')
            .substringBefore('?')
        if (candidate.length !in 2..64) return null
        if (!candidate.all { it.isLetterOrDigit() || it == '_' || it == '-' || it == '.' }) return null
        if (candidate.startsWith("") ||
            candidate.startsWith("UU") ||
            candidate.startsWith("") ||
            candidate.startsWith("") ||
            candidate.startsWith("OLAK") ||
            candidate.startsWith("") ||
            candidate.startsWith("") ||
            candidate.startsWith("LL")
        ) return null
        return candidate
    }

    /**
     * A blank URL returns null without a request. Pages are requested as HTML with the
     * browser-style agent and a fixed CONSENT cookie. Any non-2xx code or exception gives null,
     * and the connection is disconnected afterwards.
     */
    private fun fetchYouTubeHtml(url: String): String? {
        val cleanUrl = url.trim()
        if (cleanUrl.isBlank()) return null
        val connection = (URL(youTubeUrl(cleanUrl)).openConnection() as? HttpURLConnection) ?: return null
        return runCatching {
            connection.requestMethod = "GET"
            connection.connectTimeout = 12_000
            connection.readTimeout = 12_000
            connection.useCaches = false
            connection.setRequestProperty("Accept", "text/html,application/xhtml+xml")
            connection.setRequestProperty("Accept-Language", "")
            connection.setRequestProperty("User-Agent", USER_AGENT)
            connection.setRequestProperty("Cookie", "CONSENT=YES+1")
            val code = connection.responseCode
            if (code !in 200..299) return@runCatching null
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.getOrNull().also { connection.disconnect() }
    }

    /**
     * Finds the first "ytInitialData" marker and the next '{', then counts brace depth while
     * skipping string contents, so braces inside quoted text don't count. For `ytInitialData =
     * {"a":"}","b":{}};` it stops at the final brace and parses the whole object. Unbalanced input
     * or invalid JSON gives null.
     */
    private fun extractYouTubeInitialData(html: String): JSONObject? {
        val markerIndex = html.indexOf("ytInitialData")
        if (markerIndex < 0) return null
        val openIndex = html.indexOf('{', markerIndex)
        if (openIndex < 0) return null
        var depth = 0
        var inString = false
        var escaped = false
        for (index in openIndex until html.length) {
            val ch = html[index]
            if (inString) {
                when {
                    // The character after a backslash is consumed, so \" inside a string does not
                    // end the string.
                    escaped -> escaped = false
                    ch == '\\' -> escaped = true
                    ch == '"' -> inString = false
                }
                continue
            }
            when (ch) {
                '"' -> inString = true
                '{' -> depth++
                '}' -> {
                    depth--
                    if (depth == 0) {
                        return runCatching { JSONObject(html.substring(openIndex, index + 1)) }.getOrNull()
                    }
                }
            }
        }
        return null
    }

    /**
     * Every object in the tree is checked. videoRenderer wins over playlistVideoRenderer on the
     * same node, and lockupViewModel is checked separately, so one node can add two candidates.
     * Output follows traversal order; callers remove duplicates by id.
     */
    private fun collectWebVideos(root: Any?): List<WebVideoCandidate> {
        val output = mutableListOf<WebVideoCandidate>()
        walkJson(root) { node ->
            (node.optJSONObject("videoRenderer") ?: node.optJSONObject("playlistVideoRenderer"))?.let { renderer ->
                parseWebVideoRenderer(renderer)?.let(output::add)
            }
            node.optJSONObject("lockupViewModel")?.let { lockup ->
                parseWebLockupVideoRenderer(lockup)?.let(output::add)
            }
        }
        return output
    }

    /**
     * Per node, only the first present key among the three is parsed.
     */
    private fun collectWebPlaylists(root: Any?): List<WebPlaylistCandidate> {
        val output = mutableListOf<WebPlaylistCandidate>()
        walkJson(root) { node ->
            (node.optJSONObject("playlistRenderer")
                ?: node.optJSONObject("gridPlaylistRenderer")
                ?: node.optJSONObject("lockupViewModel"))?.let { renderer ->
                parseWebPlaylistRenderer(renderer)?.let(output::add)
            }
        }
        return output
    }

    /**
     * Depth-first and pre-order: each object is visited before its children. Primitive values are
     * ignored, and the recursion depth matches the JSON nesting depth.
     */
    private fun walkJson(value: Any?, visitObject: (JSONObject) -> Unit) {
        when (value) {
            is JSONObject -> {
                visitObject(value)
                val keys = value.keys()
                while (keys.hasNext()) {
                    walkJson(value.opt(keys.next()), visitObject)
                }
            }
            is JSONArray -> {
                for (index in 0 until value.length()) {
                    walkJson(value.opt(index), visitObject)
                }
            }
        }
    }

    /**
     * The id comes from videoId, else from navigationEndpoint.watchEndpoint. Titles that read
     * "Private video" or "Deleted video" in any case drop the entry. A lengthText such as "4:05"
     * becomes 245 seconds.
     */
    private fun parseWebVideoRenderer(renderer: JSONObject): WebVideoCandidate? {
        val videoId = renderer.optString("videoId").trim().ifBlank {
            renderer.optJSONObject("navigationEndpoint")
                ?.optJSONObject("watchEndpoint")
                ?.optString("videoId")
                ?.trim()
                .orEmpty()
        }
        if (videoId.isBlank()) return null

        val title = textFrom(renderer.opt("title"))
            .ifBlank { textFrom(renderer.opt("headline")) }
            .ifBlank { "Video" }
        if (title.equals("Private video", true) || title.equals("Deleted video", true)) {
            return null
        }

        val durationText = textFrom(renderer.opt("lengthText"))
        val creator = textFrom(renderer.opt("ownerText"))
            .ifBlank { textFrom(renderer.opt("shortBylineText")) }
            .ifBlank { textFrom(renderer.opt("longBylineText")) }
        val description = textFrom(renderer.opt("descriptionSnippet"))
        val thumbnailUrl = thumbnailUrlFrom(renderer.optJSONObject("thumbnail"))
        val navigationPlaylistId = renderer.optJSONObject("navigationEndpoint")
            ?.optJSONObject("watchEndpoint")
            ?.optString("playlistId")
            ?.trim()
            .orEmpty()

        // The arguments follow WebVideoCandidate's order; the publish date is blank because these
        // renderers aren't read for one.
        return WebVideoCandidate(
            videoId,
            title,
            creator,
            description,
            thumbnailUrl,
            "",
            navigationPlaylistId,
            durationText,
            durationText.toClockDurationSeconds()
        )
    }

    /**
     * Only lockups whose contentType is LOCKUP_CONTENT_TYPE_VIDEO pass. The id comes from
     * contentId, else from the nested tap command's watchEndpoint. When no image source has a URL,
     * the thumbnail falls back to the standard hqdefault address.
     */
    private fun parseWebLockupVideoRenderer(renderer: JSONObject): WebVideoCandidate? {
        if (!renderer.optString("contentType").equals("LOCKUP_CONTENT_TYPE_VIDEO", true)) return null

        val videoId = renderer.optString("contentId").trim().ifBlank {
            renderer.optJSONObject("rendererContext")
                ?.optJSONObject("commandContext")
                ?.optJSONObject("onTap")
                ?.optJSONObject("innertubeCommand")
                ?.optJSONObject("watchEndpoint")
                ?.optString("videoId")
                ?.trim()
                .orEmpty()
        }
        if (videoId.isBlank()) return null

        val metadata = renderer.optJSONObject("metadata")?.optJSONObject("lockupMetadataViewModel")
        val title = textFrom(metadata?.opt("title"))
            .ifBlank { textFrom(renderer.opt("title")) }
            .ifBlank { "Video" }
        if (title.equals("Private video", true) || title.equals("Deleted video", true)) {
            return null
        }

        // The first badge text anywhere under the lockup is used; a badge such as "LIVE" has no
        // numeric parts and so gives 0 seconds.
        val durationText = firstThumbnailBadgeText(renderer)

        val creator = textFrom(renderer.opt("shortBylineText"))
        // The description is the metadata rows of the lockup's metadata view, flattened by
        // textFrom.
        val description = textFrom(metadata?.opt("metadata"))
        val thumbnailUrl = thumbnailUrlFromImageSources(
            renderer.optJSONObject("contentImage")
                ?.optJSONObject("thumbnailViewModel")
                ?.optJSONObject("image")
        ).ifBlank { "https://i.ytimg.com/vi/$videoId/hqdefault.jpg" }
        val playlistId = renderer.optJSONObject("rendererContext")
            ?.optJSONObject("commandContext")
            ?.optJSONObject("onTap")
            ?.optJSONObject("innertubeCommand")
            ?.optJSONObject("watchEndpoint")
            ?.optString("playlistId")
            ?.trim()
            .orEmpty()

        return WebVideoCandidate(
            videoId,
            title,
            creator,
            description,
            thumbnailUrl,
            "",
            playlistId,
            durationText,
            durationText.toClockDurationSeconds()
        )
    }

    // Extracts playlist videos from raw HTML by matching renderer fields with regexes.
    private fun collectPlaylistVideosFromHtml(
        html: String,
        playlistId: String,
        fallbackCreatorTitle: String
    ): List<WebVideoCandidate> {
        // Splits the page at each playlistVideoRenderer marker and drops the text before the first
        // one. Each chunk is cut to 8000 characters and searched with regexes, so the first
        // videoId, title and lengthText in a chunk are taken as that video's. Chunks without an id
        // are skipped, and repeated ids keep their first match.
        return html
            .split("\"playlistVideoRenderer\":{")
            .asSequence()
            .drop(1)
            .mapNotNull { rawChunk ->
                val chunk = rawChunk.take(8000)
                // The first videoId in the chunk is taken as the video's id.
                val videoId = Regex("\"videoId\":\"([^\"]+)\"")
                    .find(chunk)
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.trim()
                    .orEmpty()
                if (videoId.isBlank()) return@mapNotNull null

                // The capture accepts escaped characters or any non-quote character, so a title
                // like Tom \"Cat\" is captured whole and then decoded to Tom "Cat".
                val title = Regex("\"title\":\\{\"runs\":\\[\\{\"text\":\"((?:\\\\.|[^\"])*)\"")
                    .find(chunk)
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.jsonDecoded()
                    ?.takeIf { it.isNotBlank() }
                    ?: "Video"

                // An optional accessibility block may come before simpleText; its lazy match stops
                // at the first comma that precedes "simpleText".
                val durationText = Regex("\"lengthText\":\\{(?:\"accessibility\":.*?,)?\"simpleText\":\"([^\"]+)\"")
                    .find(chunk)
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.jsonDecoded()
                    .orEmpty()

                // The fallback applies both when the regex finds nothing and when the match
                // decodes to blank text.
                val creator = Regex("\"shortBylineText\":\\{\"runs\":\\[\\{\"text\":\"((?:\\\\.|[^\"])*)\"")
                    .find(chunk)
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.jsonDecoded()
                    ?.ifBlank { fallbackCreatorTitle }
                    ?: fallbackCreatorTitle

                WebVideoCandidate(
                    videoId,
                    title,
                    creator,
                    "",
                    "https://i.ytimg.com/vi/$videoId/hqdefault.jpg",
                    "",
                    playlistId,
                    durationText,
                    durationText.toClockDurationSeconds()
                )
            }
            .distinctBy { it.id }
            .toList()
    }

    /**
     * Tries five id sources in turn, the fourth only for LOCKUP_CONTENT_TYPE_PLAYLIST lockups, and
     * returns null when all are blank. The count keeps only digits, so "1,234 videos" gives 1234.
     * Text without digits, or a number too large for Int, falls back to the videoCount field or 0.
     */
    private fun parseWebPlaylistRenderer(renderer: JSONObject): WebPlaylistCandidate? {
        val playlistId = renderer.optString("playlistId").trim().ifBlank {
            renderer.optJSONObject("navigationEndpoint")
                ?.optJSONObject("watchEndpoint")
                ?.optString("playlistId")
                ?.trim()
                .orEmpty()
        }.ifBlank {
            renderer.optJSONObject("contentId")
                ?.optString("playlistId")
                ?.trim()
                .orEmpty()
        }.ifBlank {
            if (renderer.optString("contentType").equals("LOCKUP_CONTENT_TYPE_PLAYLIST", true)) {
                renderer.optString("contentId").trim()
            } else {
                ""
            }
        }.ifBlank {
            renderer.optJSONObject("rendererContext")
                ?.optJSONObject("commandContext")
                ?.optJSONObject("onTap")
                ?.optJSONObject("innertubeCommand")
                ?.optJSONObject("watchEndpoint")
                ?.optString("playlistId")
                ?.trim()
                .orEmpty()
        }
        if (playlistId.isBlank()) return null

        val metadata = renderer.optJSONObject("metadata")?.optJSONObject("lockupMetadataViewModel")
        // The title falls back through the renderer's title, the lockup metadata title, the raw
        // metadata text, and finally "Playlist".
        val title = textFrom(renderer.opt("title"))
            .ifBlank { textFrom(metadata?.opt("title")) }
            .ifBlank { textFrom(renderer.opt("metadata")) }
            .ifBlank { "Playlist" }
        val description = textFrom(renderer.opt("description"))
            .ifBlank { textFrom(metadata?.opt("metadata")) }
        val thumbnailUrl = thumbnailUrlFrom(renderer.optJSONObject("thumbnail"))
        val creator = textFrom(renderer.opt("shortBylineText"))
        val countText = textFrom(renderer.opt("videoCountText"))
        val count = countText.filter { it.isDigit() }.toIntOrNull()
            ?: renderer.optInt("videoCount", 0)
        return WebPlaylistCandidate(
            playlistId,
            title,
            description,
            thumbnailUrl,
            creator,
            count
        )
    }

    /**
     * Prefers simpleText, then the concatenated runs, then a nested content or text value. Arrays
     * are concatenated and strings trimmed. For example, {"runs":[{"text":"Fun
     * "},{"text":"Songs"}]} gives "Fun Songs", and any other type gives "".
     */
    private fun textFrom(value: Any?): String {
        return when (value) {
            is JSONObject -> {
                val simple = value.optString("simpleText").trim()
                if (simple.isNotBlank()) return simple
                val runs = value.optJSONArray("runs")
                val runsText = if (runs != null) {
                    buildString {
                        for (index in 0 until runs.length()) {
                            append(runs.optJSONObject(index)?.optString("text").orEmpty())
                        }
                    }.trim()
                } else {
                    ""
                }
                if (runsText.isNotBlank()) return runsText
                textFrom(value.opt("content")).ifBlank {
                    textFrom(value.opt("text"))
                }
            }
            is JSONArray -> buildString {
                for (index in 0 until value.length()) {
                    append(textFrom(value.opt(index)))
                }
            }.trim()
            is String -> value.trim()
            else -> ""
        }
    }

    private fun thumbnailUrlFrom(thumbnail: JSONObject?): String {
        val thumbnails = thumbnail?.optJSONArray("thumbnails") ?: return ""
        var highestWidth = -1
        var url = ""
        for (index in 0 until thumbnails.length()) {
            val item = thumbnails.optJSONObject(index) ?: continue
            val itemUrl = item.optString("url").trim()
            val width = item.optInt("width", 0)
            if (itemUrl.isNotBlank() && width >= highestWidth) {
                highestWidth = width
                url = itemUrl
            }
        }
        return when {
            url.startsWith("//") -> "https:$url"
            url.startsWith("http", ignoreCase = true) -> url
            url.isNotBlank() -> "https://$url"
            else -> ""
        }
    }

    /**
     * Works like thumbnailUrlFrom, but reads the sources array of a lockup image view model.
     */
    private fun thumbnailUrlFromImageSources(image: JSONObject?): String {
        val sources = image?.optJSONArray("sources") ?: return ""
        var highestWidth = -1
        var url = ""
        for (index in 0 until sources.length()) {
            val item = sources.optJSONObject(index) ?: continue
            val itemUrl = item.optString("url").trim()
            val width = item.optInt("width", 0)
            if (itemUrl.isNotBlank() && width >= highestWidth) {
                highestWidth = width
                url = itemUrl
            }
        }
        return when {
            url.startsWith("//") -> "https:$url"
            url.startsWith("http", ignoreCase = true) -> url
            url.isNotBlank() -> "https://$url"
            else -> ""
        }
    }

    // Text of the first thumbnailBadgeViewModel found anywhere in the tree, or "" if none.
    private fun firstThumbnailBadgeText(root: Any?): String {
        // Once a badge text is found, later nodes are still walked but leave the captured text
        // unchanged.
        var text = ""
        walkJson(root) { node ->
            if (text.isBlank()) {
                text = node.optJSONObject("thumbnailBadgeViewModel")?.optString("text").orEmpty().trim()
            }
        }
        return text
    }

    // Parses clock text such as "1:02:03" into seconds; non-numeric parts are skipped.
    private fun String.toClockDurationSeconds(): Long {
        // "1:02:03" gives [1, 2, 3], folded as ((0*60+1)*60+2)*60+3 = 3723. "1:xx:03" drops the
        // middle part and gives 63, and text with no numbers gives 0.
        val parts = trim().split(":").mapNotNull { it.trim().toLongOrNull() }
        if (parts.isEmpty()) return 0L
        return parts.fold(0L) { total, part -> total * 60L + part }
    }

    // Unescapes JSON string escapes; falls back to the raw text if it can't be parsed.
    private fun String.jsonDecoded(): String =
        runCatching { JSONArray("[\"$this\"]").getString(0) }.getOrDefault(this).trim()

    // Turns an ISO-8601 duration into "m:ss" or "h:mm:ss".
    private fun String.toFriendlyVideoLength(): String {
        // "PT1H2M3S" gives 3723 seconds, formatted as "1:02:03"; "PT4M5S" gives 245, formatted as
        // "4:05". Blank input gives "", but unparseable text gives "0:00", because
        // toDurationSeconds returns 0 instead of throwing.
        val value = trim()
        if (value.isBlank()) return ""
        return runCatching {
            val totalSeconds = value.toDurationSeconds()
            val hours = totalSeconds / 3600
            val minutes = totalSeconds % 3600 / 60
            val seconds = totalSeconds % 60
            if (hours > 0L) {
                String.format("%d:%02d:%02d", hours, minutes, seconds)
            } else {
                String.format("%d:%02d", minutes, seconds)
            }
        }.getOrDefault("")
    }

    /**
     * Duration.parse accepts ISO-8601 days, hours, minutes and seconds, such as "PT45S" for 45 or
     * "P1DT1S" for 86401. It rejects month and week forms, which give 0, and negative results are
     * clamped to 0.
     */
    private fun String.toDurationSeconds(): Long {
        val value = trim()
        if (value.isBlank()) return 0L
        return runCatching { Duration.parse(value).seconds.coerceAtLeast(0L) }.getOrDefault(0L)
    }

    /**
     * Gson mirror of a channel's contentDetails, from which resolveChannel reads the uploads
     * playlist id.
     */
    private data class ChannelContentDetails(
        @SerializedName("relatedPlaylists")
        val relatedPlaylists: RelatedPlaylists = RelatedPlaylists()
    )

    private data class ChannelItem(
        val id: String = "",
        val snippet: ChannelSnippet = ChannelSnippet(),
        val contentDetails: ChannelContentDetails = ChannelContentDetails()
    )

    /**
     * An empty items list, meaning no channel matched, makes resolveChannel return null.
     */
    private data class ChannelListResponse(
        val items: List<ChannelItem> = emptyList()
    )

    private data class ChannelSnippet(
        val title: String = ""
    )

    internal data class PlaylistContentDetails(
        val itemCount: Int = 0
    )

    internal data class PlaylistItem(
        val id: String = "",
        val snippet: PlaylistSnippet = PlaylistSnippet(),
        val contentDetails: PlaylistContentDetails = PlaylistContentDetails()
    )

    /**
     * A paged list shape: items plus a nullable nextPageToken that is null when there are no more
     * pages.
     */
    internal data class PlaylistItemListResponse(
        val items: List<PlaylistVideoItem> = emptyList(),
        val nextPageToken: String? = null
    )

    internal data class PlaylistListResponse(
        val items: List<PlaylistItem> = emptyList(),
        val nextPageToken: String? = null,
    )

    internal data class PlaylistSnippet(
        val title: String = "",
        val description: String = "",
        val channelTitle: String = "",
        val thumbnails: ThumbnailGroup = ThumbnailGroup(),
    )

    internal data class PlaylistVideoItem(
        val snippet: PlaylistVideoSnippet = PlaylistVideoSnippet(),
        val contentDetails: PlaylistVideoContentDetails = PlaylistVideoContentDetails(),
    )

    internal data class PlaylistVideoSnippet(
        val title: String = "",
        val description: String = "",
        val channelTitle: String = "",
        val videoOwnerChannelTitle: String = "",
        val publishedAt: String = "",
        val playlistId: String = "",
        val thumbnails: ThumbnailGroup = ThumbnailGroup(),
        val resourceId: ResourceId = ResourceId(),
    )

    internal data class PlaylistVideoContentDetails(
        val videoId: String = "",
        val videoPublishedAt: String = "",
    )

    private data class RelatedPlaylists(
        val uploads: String = "",
    )

    internal data class RssVideo(
        val id: String,
        val title: String,
        val description: String,
        val thumbnailUrl: String,
        val publishedAtIso: String
    )

    internal data class RssFeed(
        val channelId: String,
        val title: String,
        val uploadsPlaylistId: String,
        val videos: List<RssVideo>
    )

    private data class VideoContentDetails(
        val duration: String = ""
    )

    internal data class ResourceId(
        val videoId: String = ""
    )

    /**
     * Public result of resolveChannel; instances built there always carry a non-blank
     * uploadsPlaylistId.
     */
    data class ResolvedYouTubeSource(
        val channelId: String,
        val title: String,
        val uploadsPlaylistId: String
    )

    /**
     * Each size is nullable because a response may omit it; chooseThumbnail ranks them.
     */
    internal data class ThumbnailGroup(
        val default: ThumbnailUrl? = null,
        val medium: ThumbnailUrl? = null,
        val high: ThumbnailUrl? = null,
        val standard: ThumbnailUrl? = null,
        val maxres: ThumbnailUrl? = null
    )

    internal data class ThumbnailUrl(
        val url: String = ""
    )

    private data class VideoItem(
        val id: String = "",
        val contentDetails: VideoContentDetails = VideoContentDetails(),
        val status: VideoStatus = VideoStatus()
    )

    /**
     * Built only by fetchVideoMetadata; isLikelyShortForm follows the 1..61 second rule used
     * elsewhere in this object.
     */
    internal data class VideoMetadata(
        val durationLabel: String,
        val durationSeconds: Long,
        val embeddable: Boolean,
        val isLikelyShortForm: Boolean
    )

    /**
     * Every constructor parameter has a default, so Kotlin generates a no-argument constructor and
     * Gson uses it. An omitted embeddable field therefore stays true.
     */
    private data class VideoStatus(
        val embeddable: Boolean = true
    )

    private data class VideosListResponse(
        val items: List<VideoItem> = emptyList()
    )

    /**
     * Intermediate scrape result; the page functions map it to YouTubeKidsLibraryPlaylist after
     * applying title and creator fallbacks.
     */
    private data class WebPlaylistCandidate(
        val id: String,
        val title: String,
        val description: String,
        val thumbnailUrl: String,
        val creatorTitle: String,
        val itemCount: Int
    )

    /**
     * Intermediate scrape result, shared by the renderer parsers and the regex scan;
     * durationSeconds is 0 when no clock text was found.
     */
    private data class WebVideoCandidate(
        val id: String,
        val title: String,
        val creatorTitle: String,
        val description: String,
        val thumbnailUrl: String,
        val publishedAtIso: String,
        val playlistId: String,
        val durationLabel: String,
        val durationSeconds: Long
    )
}
