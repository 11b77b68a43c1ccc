package com.lorriRix.data

import org.json.JSONArray
import org.json.JSONObject

object YouTubeKidsLibraryService {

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
        // Unavailable entries are dropped, matched case-insensitively on the title text.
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

    private fun parseWebLockupVideoRenderer(renderer: JSONObject): WebVideoCandidate? {
        // Only video lockups are parsed here. Playlist lockups are handled by
        // parseWebPlaylistRenderer.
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

        val durationText = firstThumbnailBadgeText(renderer)

        val creator = textFrom(renderer.opt("shortBylineText"))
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
        // Each split piece after the first begins just past one "playlistVideoRenderer" marker.
        // drop(1) discards the page text before the first marker.
        return html
            .split("\"playlistVideoRenderer\":{")
            .asSequence()
            .drop(1)
            .mapNotNull { rawChunk ->
                val chunk = rawChunk.take(8000)
                val videoId = Regex("\"videoId\":\"([^\"]+)\"")
                    .find(chunk)
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.trim()
                    .orEmpty()
                if (videoId.isBlank()) return@mapNotNull null

                // The capture group allows backslash escapes, so a title with an escaped quote is
                // kept whole, then decoded. A missing or blank title becomes "Video".
                val title = Regex("\"title\":\\{\"runs\":\\[\\{\"text\":\"((?:\\\\.|[^\"])*)\"")
                    .find(chunk)
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.jsonDecoded()
                    ?.takeIf { it.isNotBlank() }
                    ?: "Video"

                val durationText = Regex("\"lengthText\":\\{(?:\"accessibility\":.*?,)?\"simpleText\":\"([^\"]+)\"")
                    .find(chunk)
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.jsonDecoded()
                    .orEmpty()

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

    private fun parseWebPlaylistRenderer(renderer: JSONObject): WebPlaylistCandidate? {
        val playlistId = renderer.optString("playlistId").trim().ifBlank {
            renderer.optJSONObject("navigationEndpoint")
                ?.optJSONObject("watchEndpoint")
                ?.optString("playlistId")
                ?.trim()
                .orEmpty()
        }.ifBlank {
            // Here contentId is read as an object. The next fallback reads it as a plain string,
            // and only for playlist lockups, so a video lockup's contentId is never taken as a
            // playlist id.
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
        val title = textFrom(renderer.opt("title"))
            .ifBlank { textFrom(metadata?.opt("title")) }
            .ifBlank { textFrom(renderer.opt("metadata")) }
            .ifBlank { "Playlist" }
        val description = textFrom(renderer.opt("description"))
            .ifBlank { textFrom(metadata?.opt("metadata")) }
        val thumbnailUrl = thumbnailUrlFrom(renderer.optJSONObject("thumbnail"))
        val creator = textFrom(renderer.opt("shortBylineText"))
        val countText = textFrom(renderer.opt("videoCountText"))
        // Every digit in the text is joined, so "1,234 videos" gives 1234. With no digits, or more
        // than an Int can hold, the numeric videoCount field is used, else 0.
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

    private fun textFrom(value: Any?): String {
        // Lookup order is simpleText, then the joined runs, then nested "content", then nested
        // "text". Array items and runs are joined with no separator. Any other type yields "".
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
        // Starting at -1 lets the first non-blank URL win even when its width is missing (read as
        // 0), and >= gives ties to the later entry: widths 120, 320, 320 pick the third.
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

    private fun thumbnailUrlFromImageSources(image: JSONObject?): String {
        val sources = image?.optJSONArray("sources") ?: return ""
        // Same selection rules as thumbnailUrlFrom, read from "sources" instead of "thumbnails".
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

}
