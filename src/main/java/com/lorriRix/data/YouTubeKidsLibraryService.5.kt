package com.lorriRix.data

import com.lorriRix.model.AllowedChannel
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory

object YouTubeKidsLibraryService {
    private const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36 Altania/YouTubeKidsPro"

    private fun parseRssFeed(xml: String): RssFeed? {
        val document = runCatching {
            DocumentBuilderFactory.newInstance().apply {
                isNamespaceAware = false
                runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
                runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
                runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            }.newDocumentBuilder().parse(ByteArrayInputStream(xml.toByteArray(Charsets.UTF_8)))
        }.getOrNull() ?: return null
        val root = document.documentElement ?: return null

        val title = xmlDecoded(root.firstText("title"))
        val channelId = root.firstText("yt:channelId").takeIf { it.startsWith("") }
            ?: root.firstHref("link").substringAfter("/channel/", "").substringBefore('/').substringBefore('?').takeIf { it.startsWith("") }
            ?: ""
        val videos = root.elements("entry").mapNotNull { entry ->
            val videoId = entry.firstText("").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            RssVideo(
                id = videoId,
                title = xmlDecoded(entry.firstText("title")),
                description = xmlDecoded(entry.firstText("media:description")),
                thumbnailUrl = entry.firstElement("media:thumbnail")?.getAttribute("url")?.trim().orEmpty(),
                publishedAt = entry.firstText("published")
            )
        }.distinctBy { it.id }
        val uploadsPlaylistId = channelId.takeIf { it.startsWith("") && it.length > 2 }?.let { "UU${it.drop(2)}" }.orEmpty()
        return RssFeed(channelId = channelId, title = title, uploadsPlaylistId = uploadsPlaylistId, videos = videos)
    }

    private fun Element.elements(tagName: String): List<Element> {
        val nodes = getElementsByTagName(tagName)
        return (0 until nodes.length).mapNotNull { index -> nodes.item(index) as? Element }
    }

    private fun Element.firstElement(tagName: String): Element? = elements(tagName).firstOrNull()

    private fun Element.firstText(tagName: String): String = firstElement(tagName)?.textContent?.trim().orEmpty()

    private fun Element.firstHref(tagName: String): String {
        return elements(tagName)
            .firstOrNull { it.hasAttribute("href") || it.hasAttribute("") }
            ?.getAttribute("href")
            ?.trim()
            .orEmpty()
    }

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

    private fun fetchYouTubeHtml(url: String): String? {
        val cleanUrl = url.trim()
        if (cleanUrl.isBlank()) return null
        val connection = (URL(cleanUrl).openConnection() as? HttpURLConnection) ?: return null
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

}
