package com.lorriRix.data

private val youTubeHosts = setOf("www.youtube.com", "youtube.com", "m.youtube.com", "www.googleapis.com", "i.ytimg.com")

/**
 * The one setting that points the code's YouTube hosts (YouTube's pages and feeds, the Data API and the
 * thumbnails) at another host: when the JVM system property altania.youtubeUrl is set, e.g.
 * "http://127.0.0.1:8788", it replaces the scheme, host and port of a URL on one of those hosts and the
 * path and query are kept. Unset or blank, or for any other host, the URL is returned exactly as given.
 */
internal fun youTubeUrl(url: String): String {
    val host = System.getProperty("altania.youtubeUrl")?.trim()?.trimEnd('/').orEmpty()
    val afterScheme = url.substringAfter("://", "")
    if (host.isBlank() || afterScheme.substringBefore('/').lowercase() !in youTubeHosts) return url
    return host + afterScheme.removePrefix(afterScheme.substringBefore('/'))
}
