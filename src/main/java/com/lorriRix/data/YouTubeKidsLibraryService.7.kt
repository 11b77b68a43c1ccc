package com.lorriRix.data

import com.google.gson.annotations.SerializedName
import java.time.Duration
import org.json.JSONArray

object YouTubeKidsLibraryService {

    // Text of the first thumbnailBadgeViewModel found anywhere in the tree, or "" if none.
    private fun firstThumbnailBadgeText(root: Any?): String {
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
        val parts = trim().split(":").mapNotNull { it.trim().toLongOrNull() }
        if (parts.isEmpty()) return 0L
        // Each part shifts the total by 60: "1:02:03" gives (1*60+2)*60+3 = 3723.
        return parts.fold(0L) { total, part -> total * 60L + part }
    }

    // Unescapes JSON string escapes; falls back to the raw text if it can't be parsed.
    private fun String.jsonDecoded(): String =
        runCatching { JSONArray("[\"$this\"]").getString(0) }.getOrDefault(this).trim()

    // Turns an ISO-8601 duration into "m:ss" or "h:mm:ss".
    private fun String.toFriendlyVideoLength(): String {
        val value = trim()
        if (value.isBlank()) return ""
        return runCatching {
            // Unparseable text becomes 0 seconds here, so it formats as "0:00" rather than "".
            val totalSeconds = value.toDurationSeconds()
            val hours = totalSeconds / 3600
            val minutes = totalSeconds % 3600 / 60
            val seconds = totalSeconds % 60
            // 3723 seconds gives "1:02:03"; 125 gives "2:05".
            if (hours > 0L) {
                String.format("%d:%02d:%02d", hours, minutes, seconds)
            } else {
                String.format("%d:%02d", minutes, seconds)
            }
        }.getOrDefault("")
    }

    private fun String.toDurationSeconds(): Long {
        val value = trim()
        if (value.isBlank()) return 0L
        // Negative durations clamp to 0, and parse failures also give 0.
        return runCatching { Duration.parse(value).seconds.coerceAtLeast(0L) }.getOrDefault(0L)
    }

    private data class ChannelContentDetails(
        @SerializedName("relatedPlaylists")
        val relatedPlaylists: RelatedPlaylists = RelatedPlaylists()
    )

    private data class ChannelItem(
        val id: String = "",
        val snippet: ChannelSnippet = ChannelSnippet(),
        val contentDetails: ChannelContentDetails = ChannelContentDetails()
    )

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

    internal data class PlaylistItemListResponse(
        val items: List<PlaylistVideoItem> = emptyList(),
        val nextPageToken: String? = null
    )
}
