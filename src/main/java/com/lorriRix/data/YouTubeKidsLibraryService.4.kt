package com.lorriRix.data

import com.lorriRix.model.AllowedChannel
import java.net.HttpURLConnection
import java.net.URL

object YouTubeKidsLibraryService {

    fun fetchPlaylistVideosFromPage(
        playlistId: String,
        fallbackCreatorTitle: String,
        pageToken: String?,
        pageSize: Int
    ): YouTubeKidsLibraryPage<YouTubeKidsLibraryVideo> {
        // Any non-blank page token gives an empty page, so only the first page is ever served and
        // callers stop paging after it.
        if (!pageToken.isNullOrBlank()) return YouTubeKidsLibraryPage(emptyList())
        val safePlaylistId = playlistId.trim()
        if (safePlaylistId.isBlank()) return YouTubeKidsLibraryPage(emptyList())
        val playlistUrl = "https://www.youtube.com/playlist?list=${encode(safePlaylistId)}&ucbcb=1&hl=en&gl=US"
        // If the playlist page can't be fetched, the channel's RSS feed is tried instead, and an
        // empty page is returned if that fails too.
        val html = fetchYouTubeHtml(playlistUrl)
            ?: return fetchRecentVideosFromUploadsPlaylistId(
                playlistId = safePlaylistId,
                fallbackCreatorTitle = fallbackCreatorTitle,
                pageSize = pageSize
            ) ?: YouTubeKidsLibraryPage(emptyList())
        val initialData = extractYouTubeInitialData(html)
        // Structured initial data is preferred. The HTML scan runs only when that yields nothing.
        // Duplicate ids keep their first entry, and pageSize is clamped to 1..50 (0 gives 1, 200
        // gives 50).
        val candidates = initialData
            ?.let { collectWebVideos(it) }
            .orEmpty()
            .ifEmpty { collectPlaylistVideosFromHtml(html, safePlaylistId, fallbackCreatorTitle) }
            .distinctBy { it.id }
            .take(pageSize.coerceIn(1, 50))

        val videos = candidates.map { candidate ->
            YouTubeKidsLibraryVideo(
                videoId = candidate.id,
                title = candidate.title.ifBlank { "Video" },
                creatorTitle = candidate.creatorTitle.ifBlank { fallbackCreatorTitle },
                description = candidate.description,
                thumbnailUrl = candidate.thumbnailUrl.ifBlank { "https://i.ytimg.com/vi/${candidate.id}/hqdefault.jpg" },
                publishedAtIso = candidate.publishedAtIso,
                sourcePlaylistId = safePlaylistId,
                durationLabel = candidate.durationLabel,
                durationSeconds = candidate.durationSeconds,
                // Videos of up to 61 seconds count as shorts.
                isShort = candidate.durationSeconds in 1L..61L
            )
        }
        // An empty parse result also falls back to the RSS feed, so a page whose layout yields no
        // videos can still return recent uploads.
        return YouTubeKidsLibraryPage(videos)
            .takeIf { it.items.isNotEmpty() }
            ?: fetchRecentVideosFromUploadsPlaylistId(
                playlistId = safePlaylistId,
                fallbackCreatorTitle = fallbackCreatorTitle,
                pageSize = pageSize
            ) ?: YouTubeKidsLibraryPage(emptyList())
    }

    private fun fetchRecentVideosFromUploadsPlaylistId(
        playlistId: String,
        fallbackCreatorTitle: String,
        pageSize: Int
    ): YouTubeKidsLibraryPage<YouTubeKidsLibraryVideo>? {
        // Only ids starting with "UU" and longer than two characters can be turned into a channel
        // id. Any other playlist has no RSS fallback.
        val safeUploadsId = playlistId.trim()
        // An uploads playlist id (UU...) maps to its channel id (UC...).
        val channelId = if (safeUploadsId.startsWith("UU") && safeUploadsId.length > 2) {
            "UC${safeUploadsId.drop(2)}"
        } else {
            return null
        }
        val xml = fetchText(
            url = "https://www.youtube.com/feeds/videos.xml?channel_id=${encode(channelId)}",
            accept = "application/rss+xml, application/xml, text/xml"
        ) ?: return null
        val feed = parseRssFeed(xml) ?: return null
        // RSS items are built with an empty duration and 0 seconds, so they never count as shorts.
        return YouTubeKidsLibraryPage(
            feed.videos.take(pageSize.coerceIn(1, 50)).map { video ->
                YouTubeKidsLibraryVideo(
                    videoId = video.id,
                    title = video.title.ifBlank { "Video" },
                    creatorTitle = feed.title.ifBlank { fallbackCreatorTitle },
                    description = video.description,
                    thumbnailUrl = video.thumbnailUrl.ifBlank { "https://i.ytimg.com/vi/${video.id}/hqdefault.jpg" },
                    publishedAtIso = video.publishedAtIso,
                    sourcePlaylistId = playlistId,
                    durationLabel = "",
                    durationSeconds = 0L,
                    isShort = false
                )
            }
        )
    }

    private fun fetchRecentVideosFromRss(
        channel: AllowedChannel,
        pageSize: Int
    ): YouTubeKidsLibraryPage<YouTubeKidsLibraryVideo>? {
        val feed = fetchRssFeed(channel) ?: return null
        // The source playlist is the feed's uploads playlist, which may be blank when the feed
        // carries none.
        return YouTubeKidsLibraryPage(
            feed.videos.take(pageSize.coerceIn(1, 50)).map { video ->
                YouTubeKidsLibraryVideo(
                    videoId = video.id,
                    title = video.title.ifBlank { "Video" },
                    creatorTitle = feed.title.ifBlank { channel.title.ifBlank { channel.sourceLabel } },
                    description = video.description,
                    thumbnailUrl = video.thumbnailUrl.ifBlank { "https://i.ytimg.com/vi/${video.id}/hqdefault.jpg" },
                    publishedAtIso = video.publishedAtIso,
                    sourcePlaylistId = feed.uploadsPlaylistId,
                    durationLabel = "",
                    durationSeconds = 0L,
                    isShort = false
                )
            }
        )
    }

    private fun fetchUploadsPlaylistFromRss(channel: AllowedChannel): YouTubeKidsLibraryPage<YouTubeKidsLibraryPlaylist>? {
        val feed = fetchRssFeed(channel) ?: return null
        val uploadsId = feed.uploadsPlaylistId.takeIf { it.isNotBlank() } ?: return null
        // itemCount counts only the entries in this feed, not every upload on the channel.
        return YouTubeKidsLibraryPage(
            listOf(
                YouTubeKidsLibraryPlaylist(
                    playlistId = uploadsId,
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
     * The URLs are tried lazily in order. The first feed that parses and has videos or a channel
     * id wins, and later URLs are not fetched.
     */
    private fun fetchRssFeed(channel: AllowedChannel): RssFeed? {
        return rssFeedUrls(channel)
            .asSequence()
            .mapNotNull { url -> fetchText(url, "application/rss+xml, application/xml, text/xml") }
            .mapNotNull(::parseRssFeed)
            .firstOrNull { it.videos.isNotEmpty() || it.channelId.isNotBlank() }
    }

    private fun rssFeedUrls(channel: AllowedChannel): List<String> {
        // The channel id comes from the stored field, or else from the URL path, e.g.
        // ".../channel/UCabc/videos?x=1" gives "UCabc".
        val channelId = channel.channelId.trim().takeIf { it.startsWith("UC") }
            ?: channel.channelUrl.trim().substringAfter("/channel/", "").substringBefore('/').substringBefore('?').takeIf { it.startsWith("UC") }
        // Without an extracted handle, the last URL segment is used, e.g. ".../@kids" gives
        // "kids". Tab names "videos" and "playlists" are ignored.
        val handle = extractHandle(channel).ifBlank {
            channel.channelUrl.trim()
                .substringAfterLast('/')
                .substringBefore('?')
                .removePrefix("@")
                .takeIf { it.isNotBlank() && !it.equals("videos", ignoreCase = true) && !it.equals("playlists", ignoreCase = true) }
                .orEmpty()
        }
        // The channel_id URL is listed before the user URL, so it is tried first.
        return buildList {
            if (channelId != null) add("https://www.youtube.com/feeds/videos.xml?channel_id=${encode(channelId)}")
            if (handle.isNotBlank()) add("https://www.youtube.com/feeds/videos.xml?user=${encode(handle)}")
        }.distinct()
    }

    private fun fetchText(url: String, accept: String): String? {
        val connection = (URL(url).openConnection() as? HttpURLConnection) ?: return null
        // Any failure or non-2xx status yields null, and the connection is disconnected in every
        // case once it has been opened.
        return runCatching {
            connection.requestMethod = "GET"
            connection.connectTimeout = 12000
            connection.readTimeout = 12000
            connection.useCaches = false
            connection.setRequestProperty("Accept", accept)
            connection.setRequestProperty("Accept-Language", "en-US,en;q=0.9")
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 Altania/YouTubeKidsPro")
            val code = connection.responseCode
            if (code !in 200..299) return@runCatching null
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.getOrNull().also {
            connection.disconnect()
        }
    }

}
