// Stand-in for YouTube's web pages, for local runs and tests: it serves, from its own small catalogue of made-up
// channels, what the app's YouTubeChannelResolver and YouTubeKidsLibraryService read: the channel search page, a
// channel's videos and playlists pages and a playlist's page (HTML carrying ytInitialData), and the channel feed.
// The Data API is not served: the app's API key is blank, so it never calls it. Point the app at it with the
// altania.youtubeUrl setting. Start: YouTubeStandIn().start(port), or main(arrayOf("8788")).
package com.altania.standin

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

class YouTubeStandIn {
    class Video(val id: String, val title: String, val length: String)
    class Playlist(val id: String, val title: String, val videos: List<Video>)
    class Channel(val id: String, val handle: String, val title: String, val videos: List<Video>, val playlists: List<Playlist>)

    /** The catalogue: made-up channels, newest video first. */
    val channels = listOf(
        Channel(
            "UCmapleScienceLab000001", "maplesciencelab", "Maple Science Lab",
            listOf(Video("mslVolcano1", "Baking Soda Volcano", "6:12"), Video("mslMagnets2", "How Magnets Work", "4:48"), Video("mslRainbow3", "Rainbow in a Glass", "3:05")),
            listOf(Playlist("PLmslKitchen", "Kitchen Experiments", listOf(Video("mslVolcano1", "Baking Soda Volcano", "6:12"), Video("mslRainbow3", "Rainbow in a Glass", "3:05")))),
        ),
        Channel(
            "UCtinyTunesChoir0000002", "tinytuneschoir", "Tiny Tunes Choir",
            listOf(Video("ttcCounting", "Counting Song to Ten", "2:31"), Video("ttcWeather1", "The Weather Song", "2:02")),
            listOf(Playlist("PLttcMorning", "Morning Songs", listOf(Video("ttcWeather1", "The Weather Song", "2:02")))),
        ),
        Channel(
            "UCbrickBuildersClub0003", "brickbuildersclub", "Brick Builders Club",
            listOf(Video("bbcBridge01", "Build a Brick Bridge", "8:40")),
            emptyList(),
        ),
    )

    private val gson = Gson()
    private var server: HttpServer? = null

    /** Starts on 127.0.0.1; port 0 picks a free port. Returns the bound port. */
    fun start(port: Int = 0): Int = startLocalServer(port, ::handle).also { server = it }.address.port

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val channel = channels.firstOrNull { path.startsWith("/@${it.handle}/", true) || path.startsWith("/channel/${it.id}/") }
        val (contentType, body) = when {
            path == "/results" -> "text/html" to page(searchResults(query["search_query"].orEmpty()))
            // Every video of the channel comes on this one page with no continuation token,
            // whereas YouTube sends a channel's videos tab in batches and loads the rest through
            // continuations.
            channel != null && path.endsWith("/videos") -> "text/html" to page(channel.videos.map { videoRenderer("videoRenderer", it, channel) })
            channel != null && path.endsWith("/playlists") -> "text/html" to page(channel.playlists.map { playlistRenderer(it, channel) })
            path == "/playlist" -> {
                // A channel's uploads playlist is its id with UU for UC; the other playlists are the catalogue's.
                val (owner, playlist) = channels.firstNotNullOfOrNull { c ->
                    (c.playlists + Playlist("UU" + c.id.drop(2), "Uploads", c.videos)).firstOrNull { it.id == query["list"] }?.let { c to it }
                } ?: (null to null)
                if (owner == null || playlist == null) null to "" else "text/html" to page(playlist.videos.map { videoRenderer("playlistVideoRenderer", it, owner) })
            }
            path == "/feeds/videos.xml" -> channels.firstOrNull { it.id == query["channel_id"] || it.handle.equals(query["user"], true) }
                ?.let { "application/atom+xml" to feed(it) } ?: (null to "")
            else -> null to ""
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        if (contentType != null) exchange.responseHeaders.add("Content-Type", "$contentType; charset=utf-8")
        exchange.sendResponseHeaders(if (contentType == null) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    /** The channels whose title or handle holds every word of the query. */
    private fun searchResults(searchQuery: String): List<Map<String, Any>> {
        val words = searchQuery.lowercase().split(' ').filter { it.isNotBlank() }
        // A channel matches only when its title or handle contains every query word as a
        // substring, and only channel items come back, whereas YouTube's results page also lists
        // videos and ranks loose matches rather than requiring every word.
        return channels.filter { c -> words.isNotEmpty() && words.all { it in c.title.lowercase() || it in c.handle } }.map { c ->
            mapOf(
                "channelRenderer" to mapOf(
                    "channelId" to c.id,
                    "title" to mapOf("simpleText" to c.title),
                    "navigationEndpoint" to mapOf("commandMetadata" to mapOf("webCommandMetadata" to mapOf("url" to "/@${c.handle}"))),
                    "thumbnail" to mapOf("thumbnails" to listOf(mapOf("url" to "//i.ytimg.com/ch/${c.id}/88.jpg", "width" to 88))),
                ),
            )
        }
    }

    private fun videoRenderer(kind: String, video: Video, channel: Channel) = mapOf(
        kind to mapOf(
            "videoId" to video.id,
            "title" to mapOf("runs" to listOf(mapOf("text" to video.title))),
            "lengthText" to mapOf("simpleText" to video.length),
            "shortBylineText" to mapOf("runs" to listOf(mapOf("text" to channel.title))),
            "thumbnail" to mapOf("thumbnails" to listOf(mapOf("url" to "https://i.ytimg.com/vi/${video.id}/hqdefault.jpg", "width" to 480))),
        ),
    )

    private fun playlistRenderer(playlist: Playlist, channel: Channel) = mapOf(
        "gridPlaylistRenderer" to mapOf(
            "playlistId" to playlist.id,
            "title" to mapOf("simpleText" to playlist.title),
            "videoCountText" to mapOf("runs" to listOf(mapOf("text" to "${playlist.videos.size}"), mapOf("text" to " videos"))),
            "shortBylineText" to mapOf("runs" to listOf(mapOf("text" to channel.title))),
            "thumbnail" to mapOf("thumbnails" to listOf(mapOf("url" to "https://i.ytimg.com/vi/${playlist.videos.first().id}/hqdefault.jpg", "width" to 480))),
        ),
    )

    /** A page with the items in ytInitialData, nested as YouTube nests its lists. */
    private fun page(items: List<Map<String, Any>>): String {
        val data = mapOf("contents" to mapOf("sectionListRenderer" to mapOf("contents" to listOf(mapOf("itemSectionRenderer" to mapOf("contents" to items))))))
        return "<!DOCTYPE html><html><body><script>var ytInitialData = ${gson.toJson(data)};</script></body></html>"
    }

    private fun feed(channel: Channel): String = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
        append("<feed xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\" xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns=\"http://www.w3.org/2005/Atom\">")
        append("<link rel=\"alternate\" href=\"https://www.youtube.com/channel/${channel.id}\"/>")
        append("<yt:channelId>${channel.id}</yt:channelId><title>${channel.title}</title>")
        channel.videos.forEach { video ->
            append("<entry><id>yt:video:${video.id}</id><yt:videoId>${video.id}</yt:videoId><title>${video.title}</title>")
            // Every entry gets the same fixed publish time, unlike YouTube's channel feed, where
            // each entry carries its own video's publish time and an updated time.
            append("<published>2026-12-01T10:00:00+00:00</published><media:group><media:title>${video.title}</media:title>")
            append("<media:thumbnail url=\"https://i.ytimg.com/vi/${video.id}/hqdefault.jpg\"/></media:group></entry>")
        }
        append("</feed>")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val port = YouTubeStandIn().start(args.firstOrNull()?.toInt() ?: 8788)
            println("YouTube stand-in on http://127.0.0.1:$port")
        }
    }
}

/** A stand-in's HTTP server on 127.0.0.1 (port 0 picks a free port), each request passed to handle and then closed. */
internal fun startLocalServer(port: Int, handle: (HttpExchange) -> Unit): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange -> exchange.use(handle) }
        start()
    }
