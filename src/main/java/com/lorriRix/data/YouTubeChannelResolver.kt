/*
 * Turns typed input or a stored AllowedChannel into YouTube channel records by trying a direct
 * channel-ID or @handle lookup first, then a YouTube Data API channel search, then a scrape of the
 * YouTube web search results page. search merges these sources into one de-duplicated, ordered
 * list, while resolve picks a single best channel and then chooses a featured video from its
 * uploads playlist. Each request goes through requestJson or requestText, which catch failures
 * during the request and return null, so callers treat null or empty results as "not found".
 * Results from the API and the web page are both normalized into the private ChannelRecord. The
 * requests block on HttpURLConnection, so callers must run them off the Android main thread.
 */
package com.lorriRix.data

import android.util.Log
import com.lorriRix.model.AllowedChannel
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

/**
 * Holds only constants, so concurrent calls share no mutable state.
 */
object YouTubeChannelResolver {
    private const val API_BASE_URL = "https://www.googleapis.com/youtube/v3"
    private const val YOUTUBE_BASE_URL = "https://www.youtube.com"
    private const val LOG_TAG = "YouTubeChannelResolver"

    /**
     * Returns at most limit channels, and a trimmed query shorter than two characters gives an
     * empty list without any request. Each later source only fills the slots that are still open,
     * so a direct match comes first, API hits next and web hits last.
     */
    fun search(
        query: String,
        limit: Int = 8
    ): List<YouTubeChannelSearchResult> {
        val cleanQuery = query.trim()
        if (cleanQuery.length < 2) return emptyList()

        // A limit of zero or less is treated as 1.
        val maxResults = limit.coerceAtLeast(1)

        // An insertion-ordered map keyed by channelId keeps the source priority order and drops
        // duplicates across sources.
        val found = linkedMapOf<String, ChannelRecord>()
        // A failed direct lookup is logged and ignored so that the searches still run.
        runCatching { resolveDirectQuery(cleanQuery) }
            .onFailure { error -> Log.w(LOG_TAG, "Direct channel lookup failed for search query.", error) }
            .getOrNull()
            ?.let { found[it.channelId] = it }

        if (found.size < maxResults) {
            // Asks for twice the wanted count, clamped to 4..24, because some hits may duplicate
            // earlier entries. For example, limit 8 requests 16, limit 1 requests 4 and limit 20
            // requests 24.
            runCatching { searchChannels(cleanQuery, maxResults = (maxResults * 2).coerceIn(4, 24)) }
                .onFailure { error -> Log.w(LOG_TAG, "YouTube API channel search failed.", error) }
                .getOrElse { emptyList() }
                .forEach { channel ->
                    if (found.size >= maxResults) return@forEach
                    // putIfAbsent keeps the earlier source's record when an ID appears again. The
                    // size check above skips further channels once maxResults is reached, but
                    // forEach still walks the rest of the list.
                    found.putIfAbsent(channel.channelId, channel)
                }
        }

        if (found.size < maxResults) {
            // The web fallback runs only if the earlier sources left slots open, and it uses the
            // same over-fetch sizing.
            runCatching { searchChannelsFromWeb(cleanQuery, maxResults = (maxResults * 2).coerceIn(4, 24)) }
                .onFailure { error -> Log.w(LOG_TAG, "YouTube web channel search failed.", error) }
                .getOrElse { emptyList() }
                .forEach { channel ->
                    if (found.size >= maxResults) return@forEach
                    found.putIfAbsent(channel.channelId, channel)
                }
        }

        // Values come out in insertion order, so the source priority order is preserved in the
        // result.
        return found.values
            .take(maxResults)
            .map { it.toSearchResult() }
    }

    /**
     * Returns null when neither a direct lookup nor any candidate query yields a channel. An
     * explicit channel ID takes precedence over a handle, and the candidate queries are tried only
     * when that direct fetch gives null.
     */
    fun resolve(channel: AllowedChannel): ResolvedYouTubeChannel? {
        val channelId = extractDirectChannelId(channel)
        val handle = extractHandle(channel)
        val directRecord = when {
            channelId.isNotBlank() -> fetchChannelById(channelId)
            handle.isNotBlank() -> fetchChannelByHandle(handle)
            else -> null
        }

        // Queries are tried lazily in candidateQueries order, and the first query that yields a
        // record wins. For each query a direct lookup runs before a 5-result search whose
        // highest-scoring hit is taken. maxByOrNull keeps the first of equal scores, and an empty
        // search gives null, so the next query is tried.
        val resolvedRecord = directRecord ?: candidateQueries(channel)
            .asSequence()
            .mapNotNull { query ->
                resolveDirectQuery(query) ?: searchChannels(query, maxResults = 5).maxByOrNull {
                    scoreCandidate(it, query, handle)
                }
            }
            .firstOrNull()
            ?: return null

        // If no embeddable upload is found, the stored featuredVideoId is used after trimming, and
        // that value may itself be empty.
        val featuredVideoId = fetchFeaturedVideoId(resolvedRecord.uploadsPlaylistId)
            .ifBlank { channel.featuredVideoId.trim() }

        return ResolvedYouTubeChannel(
            channelId = resolvedRecord.channelId,
            title = resolvedRecord.title,
            channelUrl = resolvedRecord.channelUrl,
            uploadsPlaylistId = resolvedRecord.uploadsPlaylistId,
            featuredVideoId = featuredVideoId
        )
    }

    /**
     * If an ID is found, its lookup result is returned even when it is null, and the handle is not
     * tried. Plain text such as a channel name gives null.
     */
    private fun resolveDirectQuery(query: String): ChannelRecord? {
        val directChannelId = extractDirectChannelIdFromInput(query)
        if (directChannelId.isNotBlank()) {
            return fetchChannelById(directChannelId)
        }
        val handle = extractHandleFromInput(query)
        if (handle.isNotBlank()) {
            return fetchChannelByHandle(handle)
        }
        return null
    }

    /**
     * Works in two steps: the search call returns only IDs, then one channels call fetches full
     * details for all of them. Results follow the search order, and IDs missing from the second
     * response are skipped.
     */
    private fun searchChannels(query: String, maxResults: Int): List<ChannelRecord> {
        val response = requestJson(
            endpoint = "search",
            query = mapOf(
                "part" to "snippet",
                "type" to "channel",
                "q" to query.trim(),
                "maxResults" to maxResults.coerceIn(1, 25).toString()
            )
        ) ?: return emptyList()

        val items = response.optJSONArray("items") ?: JSONArray()
        val searchIds = mutableListOf<String>()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val channelId = item.optJSONObject("id")?.optString("channelId").orEmpty().trim()
            if (channelId.startsWith("UC")) {
                searchIds.add(channelId)
            }
        }

        // distinct keeps the first occurrence of each ID, so the search ranking is preserved.
        val distinctIds = searchIds.distinct()
        if (distinctIds.isEmpty()) return emptyList()

        val recordsById = fetchChannelsByIds(distinctIds)
        return distinctIds.mapNotNull { recordsById[it] }
    }

    /**
     * Scrapes the HTML of the web results page. It finds each "channelRenderer": key, cuts out the
     * JSON object that follows with extractJsonObjectAt, and parses that object. It stops after
     * maxResults unique channels, when no marker is left, or when an object can't be delimited.
     */
    private fun searchChannelsFromWeb(query: String, maxResults: Int): List<ChannelRecord> {
        val body = requestText(
            URL(youTubeUrl("$YOUTUBE_BASE_URL/results?search_query=${encode(query.trim())}&sp=EgIQAg%253D%253D"))
        ) ?: return emptyList()

        val marker = "\"channelRenderer\":"
        val records = linkedMapOf<String, ChannelRecord>()
        var searchIndex = 0
        while (records.size < maxResults) {
            val markerIndex = body.indexOf(marker, searchIndex)
            if (markerIndex < 0) break

            val objectStart = body.indexOf('{', markerIndex + marker.length)
            if (objectStart < 0) break

            val objectText = extractJsonObjectAt(body, objectStart) ?: break
            // Moving past the whole extracted object guarantees progress and stops the next
            // indexOf from finding markers nested inside it.
            searchIndex = objectStart + objectText.length
            // An object that fails to parse is skipped, and searchIndex has already moved past it,
            // so the loop can't spin.
            val renderer = runCatching { JSONObject(objectText) }.getOrNull() ?: continue
            val record = parseWebChannelRenderer(renderer)
            if (record != null) {
                records.putIfAbsent(record.channelId, record)
            }
        }

        return records.values.toList()
    }

    /**
     * Only IDs beginning with "UC" are requested, and any other input returns null without a call.
     * Only the first returned item is used.
     */
    private fun fetchChannelById(channelId: String): ChannelRecord? {
        val cleanChannelId = channelId.trim()
        if (!cleanChannelId.startsWith("UC")) return null

        val response = requestJson(
            endpoint = "channels",
            query = mapOf(
                "part" to "snippet,contentDetails",
                "id" to cleanChannelId,
                "maxResults" to "1"
            )
        ) ?: return null
        val item = response.optJSONArray("items")?.optJSONObject(0) ?: return null
        return parseChannelRecord(item)
    }

    private fun fetchChannelByHandle(handle: String): ChannelRecord? {
        // forHandle gets the bare handle, so a leading @ is stripped. An input of just "@" becomes
        // blank and gives null.
        val cleanHandle = handle.trim().removePrefix("@")
        if (cleanHandle.isBlank()) return null

        val response = requestJson(
            endpoint = "channels",
            query = mapOf(
                "part" to "snippet,contentDetails",
                "forHandle" to cleanHandle,
                "maxResults" to "1"
            )
        ) ?: return null
        val item = response.optJSONArray("items")?.optJSONObject(0) ?: return null
        return parseChannelRecord(item)
    }

    /**
     * Sends all IDs in one comma-separated id parameter. searchChannels passes at most 25, which
     * fits within the 1..50 clamp on maxResults. The map is keyed by channelId, and items without
     * a UC id are dropped.
     */
    private fun fetchChannelsByIds(channelIds: List<String>): Map<String, ChannelRecord> {
        if (channelIds.isEmpty()) return emptyMap()

        val response = requestJson(
            endpoint = "channels",
            query = mapOf(
                "part" to "snippet,contentDetails",
                "id" to channelIds.joinToString(","),
                "maxResults" to channelIds.size.coerceIn(1, 50).toString()
            )
        ) ?: return emptyMap()

        val items = response.optJSONArray("items") ?: JSONArray()
        val output = linkedMapOf<String, ChannelRecord>()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val record = parseChannelRecord(item) ?: continue
            output[record.channelId] = record
        }
        return output
    }

    /**
     * Reads up to 12 uploads-playlist items and returns the first one, in playlist order, that
     * fetchEmbeddableVideoIds accepts. Returns an empty string when no item qualifies or a request
     * gives nothing.
     */
    private fun fetchFeaturedVideoId(uploadsPlaylistId: String): String {
        val cleanPlaylistId = uploadsPlaylistId.trim()
        if (cleanPlaylistId.isBlank()) return ""

        val response = requestJson(
            endpoint = "playlistItems",
            query = mapOf(
                "part" to "contentDetails",
                "playlistId" to cleanPlaylistId,
                "maxResults" to "12"
            )
        ) ?: return ""

        val items = response.optJSONArray("items") ?: JSONArray()
        val candidateIds = mutableListOf<String>()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val videoId = item.optJSONObject("contentDetails")
                ?.optString("videoId")
                .orEmpty()
                .trim()
            if (videoId.isNotBlank()) {
                candidateIds.add(videoId)
            }
        }

        val distinctIds = candidateIds.distinct()
        if (distinctIds.isEmpty()) return ""

        val embeddableIds = fetchEmbeddableVideoIds(distinctIds)
        // IDs absent from the status response are not in the set, so they are never chosen.
        return distinctIds.firstOrNull { it in embeddableIds }.orEmpty()
    }

    /**
     * Returns the subset of the given IDs that the videos endpoint reports, or an empty set when
     * the request gives nothing.
     */
    private fun fetchEmbeddableVideoIds(videoIds: List<String>): Set<String> {
        if (videoIds.isEmpty()) return emptySet()

        val response = requestJson(
            endpoint = "videos",
            query = mapOf(
                "part" to "status",
                "id" to videoIds.joinToString(","),
                "maxResults" to videoIds.size.coerceIn(1, 50).toString()
            )
        ) ?: return emptySet()

        val items = response.optJSONArray("items") ?: JSONArray()
        val embeddableIds = mutableSetOf<String>()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val videoId = item.optString("id").trim()
            val status = item.optJSONObject("status")
            // The optBoolean default of true and the ?: true together mean that only an explicit
            // embeddable=false excludes a video.
            val isEmbeddable = status?.optBoolean("embeddable", true) ?: true
            if (videoId.isNotBlank() && isEmbeddable) {
                embeddableIds.add(videoId)
            }
        }
        return embeddableIds
    }

    /**
     * Rejects items whose id isn't a UC ID. The title falls back to the ID, and the uploads
     * playlist falls back to one derived from the ID.
     */
    private fun parseChannelRecord(item: JSONObject): ChannelRecord? {
        val channelId = item.optString("id").trim()
        if (!channelId.startsWith("UC")) return null

        val snippet = item.optJSONObject("snippet")
        val title = snippet?.optString("title").orEmpty().trim().ifBlank { channelId }
        val customUrl = snippet?.optString("customUrl").orEmpty().trim()
        // A customUrl of "@foo" gives the handle "foo", and a customUrl without "@" is used as it
        // stands.
        val handle = customUrl.removePrefix("@").trim().ifBlank { extractHandleFromInput(customUrl) }
        val thumbnailUrl = chooseThumbnail(snippet?.optJSONObject("thumbnails"))
        val uploadsId = item.optJSONObject("contentDetails")
            ?.optJSONObject("relatedPlaylists")
            ?.optString("uploads")
            .orEmpty()
            .trim()
            .ifBlank { uploadsPlaylistIdFor(channelId) }

        return ChannelRecord(
            channelId = channelId,
            title = title,
            channelUrl = canonicalChannelUrl(channelId, customUrl),
            thumbnailUrl = thumbnailUrl,
            handle = handle,
            uploadsPlaylistId = uploadsId
        )
    }

    private fun candidateQueries(channel: AllowedChannel): List<String> {
        return buildList {
            extractHandle(channel).takeIf { it.isNotBlank() }?.let { handle ->
                add("@$handle")
                add(handle)
            }
            channel.channelId.trim().takeIf { value ->
                value.isNotBlank() && !value.startsWith("UC") && !value.startsWith("@")
            }?.let(::add)
            // Uses the last path segment without its query or a trailing "/videos". For example,
            // ".../c/foo?x=1" and ".../c/foo/videos" give "foo".
            channel.channelUrl.trim().substringBefore('?').removeSuffix("/videos").substringAfterLast('/').takeIf { value ->
                value.isNotBlank() && !value.startsWith("@") && !value.startsWith("UC")
            }?.let(::add)
            channel.title.trim().takeIf { it.isNotBlank() }?.let(::add)
        }.distinct()
    }

    /**
     * The channelId field is checked first, then channelUrl, and the first non-blank result wins.
     */
    private fun extractDirectChannelId(channel: AllowedChannel): String {
        return extractDirectChannelIdFromInput(channel.channelId)
            .ifBlank { extractDirectChannelIdFromInput(channel.channelUrl) }
    }

    /**
     * Accepts a bare ID or any text containing /channel/UC, and cuts off the path and query. For
     * example, ".../channel/UCabc/videos?x=1" and "UCabc/about" both give "UCabc". Any other input
     * gives an empty string.
     */
    private fun extractDirectChannelIdFromInput(value: String): String {
        val clean = value.trim()
        return when {
            clean.startsWith("UC") -> clean.substringBefore('/').substringBefore('?').trim()
            clean.contains("/channel/UC") -> clean
                .substringAfter("/channel/")
                .substringBefore('/')
                .substringBefore('?')
                .trim()
            else -> ""
        }
    }

    private fun extractHandle(channel: AllowedChannel): String {
        return extractHandleFromInput(channel.channelId)
            .ifBlank { extractHandleFromInput(channel.channelUrl) }
    }

    private fun extractHandleFromInput(value: String): String {
        val clean = value.trim()
        return when {
            clean.startsWith("@") -> clean.removePrefix("@").substringBefore('/').substringBefore('?').trim()
            clean.contains("/@") -> clean
                .substringAfter("/@")
                .substringBefore('/')
                .substringBefore('?')
                .trim()
            else -> ""
        }
    }

    private fun scoreCandidate(
        candidate: ChannelRecord,
        query: String,
        preferredHandle: String
    ): Int {
        val cleanQuery = query.trim().lowercase(Locale.ROOT)
        val handle = preferredHandle.trim().lowercase(Locale.ROOT)
        val normalizedHandle = cleanQuery.removePrefix("@")
        val title = candidate.title.lowercase(Locale.ROOT)
        val channelUrl = candidate.channelUrl.lowercase(Locale.ROOT)
        val candidateHandle = candidate.handle.lowercase(Locale.ROOT)

        var score = 0
        if (handle.isNotBlank() && candidateHandle == handle) score += 150
        if (candidateHandle.isNotBlank() && candidateHandle == normalizedHandle) score += 120
        if (cleanQuery.startsWith("@") && channelUrl.contains("/@$normalizedHandle")) score += 100
        if (candidate.channelId.lowercase(Locale.ROOT) == cleanQuery) score += 100
        if (title == cleanQuery) score += 60
        else if (title.contains(cleanQuery)) score += 30
        if (candidateHandle.contains(normalizedHandle) && normalizedHandle.isNotBlank()) score += 35
        if (channelUrl.contains(normalizedHandle) && normalizedHandle.isNotBlank()) score += 20
        return score
    }

    /**
     * Takes the first size present in the fixed preference order, without looking at the actual
     * dimensions.
     */
    private fun chooseThumbnail(thumbnails: JSONObject?): String {
        if (thumbnails == null) return ""
        val preferredKeys = listOf("maxres", "standard", "high", "medium", "default")
        for (key in preferredKeys) {
            val value = thumbnails.optJSONObject(key)?.optString("url").orEmpty().trim()
            if (value.isNotBlank()) return normalizeThumbnailUrl(value)
        }
        return ""
    }

    /**
     * Picks the widest entry, and on equal width the later entry wins because of >=. An entry
     * without a width counts as 0.
     */
    private fun chooseThumbnail(thumbnails: JSONArray?): String {
        if (thumbnails == null) return ""
        var bestUrl = ""
        var bestWidth = -1
        for (index in 0 until thumbnails.length()) {
            val item = thumbnails.optJSONObject(index) ?: continue
            val url = item.optString("url").trim()
            val width = item.optInt("width", 0)
            if (url.isNotBlank() && width >= bestWidth) {
                bestWidth = width
                bestUrl = url
            }
        }
        return bestUrl.takeIf { it.isNotBlank() }?.let(::normalizeThumbnailUrl).orEmpty()
    }

    private fun normalizeThumbnailUrl(url: String): String {
        return when {
            url.startsWith("//") -> "https:$url"
            url.startsWith("http") -> url
            else -> "https://$url"
        }
    }

    /**
     * For example, "UCabc" gives "UUabc", while a non-UC ID or a bare "UC" gives an empty string.
     */
    private fun uploadsPlaylistIdFor(channelId: String): String {
        return if (channelId.startsWith("UC") && channelId.length > 2) {
            "UU${channelId.drop(2)}"
        } else {
            ""
        }
    }

    private fun canonicalChannelUrl(
        channelId: String,
        customUrl: String
    ): String {
        val cleanCustomUrl = customUrl.trim()
        return when {
            cleanCustomUrl.startsWith("http") -> cleanCustomUrl.substringBefore('?').let {
                if (it.endsWith("/videos")) it else "$it/videos"
            }
            cleanCustomUrl.startsWith("/@") -> "$YOUTUBE_BASE_URL${cleanCustomUrl.substringBefore('?')}"
                .let { if (it.endsWith("/videos")) it else "$it/videos" }
            cleanCustomUrl.startsWith("@") -> "$YOUTUBE_BASE_URL/$cleanCustomUrl/videos"
            else -> "$YOUTUBE_BASE_URL/channel/$channelId/videos"
        }
    }

    /**
     * Reads the ID, title text, navigation URL and thumbnails from a web channelRenderer object.
     * The uploads playlist is derived from the ID rather than read from the object.
     */
    private fun parseWebChannelRenderer(renderer: JSONObject): ChannelRecord? {
        val channelId = renderer.optString("channelId").trim()
        if (!channelId.startsWith("UC")) return null

        val title = textFrom(renderer.optJSONObject("title")).ifBlank { channelId }
        val commandUrl = renderer.optJSONObject("navigationEndpoint")
            ?.optJSONObject("commandMetadata")
            ?.optJSONObject("webCommandMetadata")
            ?.optString("url")
            .orEmpty()
            .trim()
        val thumbnailUrl = chooseThumbnail(
            renderer.optJSONObject("thumbnail")?.optJSONArray("thumbnails")
        )

        return ChannelRecord(
            channelId = channelId,
            title = title,
            channelUrl = canonicalChannelUrl(channelId, commandUrl),
            thumbnailUrl = thumbnailUrl,
            handle = extractHandleFromInput(commandUrl),
            uploadsPlaylistId = uploadsPlaylistIdFor(channelId)
        )
    }

    /**
     * Accepts either a simpleText field or a runs array whose text pieces are joined. simpleText
     * wins when it is non-blank.
     */
    private fun textFrom(value: JSONObject?): String {
        if (value == null) return ""
        value.optString("simpleText").trim().takeIf { it.isNotBlank() }?.let { return it }
        val runs = value.optJSONArray("runs") ?: return ""
        return buildString {
            for (index in 0 until runs.length()) {
                append(runs.optJSONObject(index)?.optString("text").orEmpty())
            }
        }.trim()
    }

    // Returns the balanced JSON object starting at objectStart, ignoring braces inside string literals.
    private fun extractJsonObjectAt(text: String, objectStart: Int): String? {
        // Callers must pass the index of an opening brace, and any other index gives null.
        if (objectStart !in text.indices || text[objectStart] != '{') return null

        var depth = 0
        var inString = false
        var escaped = false
        for (index in objectStart until text.length) {
            val char = text[index]
            // Inside a string only escapes and the closing quote matter, so a brace in a title
            // doesn't change depth. escaped marks a preceding backslash so that \" doesn't end the
            // string.
            if (inString) {
                when {
                    escaped -> escaped = false
                    char == '\\' -> escaped = true
                    char == '"' -> inString = false
                }
                continue
            }

            when (char) {
                '"' -> inString = true
                '{' -> depth += 1
                '}' -> {
                    depth -= 1
                    // For example, with {"a":{"b":"}"}} depth goes to 1, then 2, skips the quoted
                    // brace, then drops to 1 and 0, and the whole text is returned.
                    if (depth == 0) return text.substring(objectStart, index + 1)
                }
            }
        }
        // Text that never balances gives null, which ends the web scan.
        return null
    }

    /**
     * Drops entries whose value is null or blank, URL-encodes each key and value, and appends the
     * key parameter last. Returns the parsed body only for 2xx responses with a non-blank body,
     * and null otherwise.
     */
    private fun requestJson(
        endpoint: String,
        query: Map<String, String?>
    ): JSONObject? {
        // No API key is configured, so API requests are skipped.
        val apiKey = "".trim()
        if (apiKey.isBlank()) return null

        val encodedQuery = query.entries
            .mapNotNull { (key, value) ->
                val cleanValue = value?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                "${encode(key)}=${encode(cleanValue)}"
            }
            .plus("key=${encode(apiKey)}")
            .joinToString("&")

        val url = URL("$API_BASE_URL/$endpoint?$encodedQuery")
        var connection: HttpURLConnection? = null

        // connection is declared outside runCatching so that also can disconnect it, whether the
        // block returned, exited early or threw.
        return runCatching {
            val currentConnection = (url.openConnection() as? HttpURLConnection) ?: return@runCatching null
            connection = currentConnection
            currentConnection.requestMethod = "GET"
            currentConnection.connectTimeout = 12000
            currentConnection.readTimeout = 12000
            currentConnection.useCaches = false
            currentConnection.setRequestProperty("Accept", "application/json")
            currentConnection.setRequestProperty("User-Agent", "Altania/YouTubeChannelResolver")

            // The error stream is read for non-2xx codes, but those responses still yield null
            // below.
            val body = if (currentConnection.responseCode in 200..299) {
                currentConnection.inputStream.bufferedReader().use { it.readText() }
            } else {
                currentConnection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            }

            if (currentConnection.responseCode !in 200..299 || body.isBlank()) {
                return@runCatching null
            }

            // A body that isn't a JSON object throws here, is logged as a failure and gives null.
            JSONObject(body)
        }.onFailure { error ->
            Log.w(LOG_TAG, "YouTube API request failed for $endpoint.", error)
        }.getOrNull().also {
            connection?.disconnect()
        }
    }

    /**
     * Handles the connection the same way as requestJson but returns the raw text, and only for
     * 2xx codes.
     */
    private fun requestText(url: URL): String? {
        var connection: HttpURLConnection? = null

        return runCatching {
            val currentConnection = (url.openConnection() as? HttpURLConnection) ?: return@runCatching null
            connection = currentConnection
            currentConnection.requestMethod = "GET"
            currentConnection.connectTimeout = 12000
            currentConnection.readTimeout = 12000
            currentConnection.useCaches = false
            currentConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml")
            currentConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.9")
            currentConnection.setRequestProperty("Cookie", "CONSENT=YES+cb; SOCS=CAI")
            currentConnection.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"
            )

            if (currentConnection.responseCode !in 200..299) {
                return@runCatching null
            }

            currentConnection.inputStream.bufferedReader().use { it.readText() }
        }.onFailure { error ->
            Log.w(LOG_TAG, "YouTube web request failed for ${url.host}.", error)
        }.getOrNull().also {
            connection?.disconnect()
        }
    }

    /**
     * Uses form-style encoding, so spaces become "+".
     */
    private fun encode(value: String): String {
        return URLEncoder.encode(value, Charsets.UTF_8.name())
    }

    /**
     * Common shape for API and web results: handle has no leading @, and channelUrl comes from
     * canonicalChannelUrl. The class is private, so outside code only sees
     * YouTubeChannelSearchResult or ResolvedYouTubeChannel.
     */
    private data class ChannelRecord(
        val channelId: String,
        val title: String,
        val channelUrl: String,
        val thumbnailUrl: String,
        val handle: String,
        val uploadsPlaylistId: String
    ) {
        /**
         * Leaves out uploadsPlaylistId, which only resolve uses.
         */
        fun toSearchResult(): YouTubeChannelSearchResult {
            return YouTubeChannelSearchResult(
                channelId = channelId,
                title = title,
                channelUrl = channelUrl,
                thumbnailUrl = thumbnailUrl,
                handle = handle
            )
        }
    }
}
