/*
 * Groups allowed channels into a titled collection assigned to a lane.
 */
package com.lorriRix.ui

import com.lorriRix.model.AllowedChannel

data class YouTubeKidsProCollection(
    val key: String,
    val title: String,
    val sourceLabel: String,
    val description: String,
    val lane: YouTubeKidsProLane,
    val items: List<AllowedChannel>
) {
    /**
     * Uses the first item with a featured video or playlist, otherwise the first item; throws if
     * items is empty.
     */
    val heroItem: AllowedChannel get() = items.firstOrNull {
        it.featuredVideoId.isNotBlank() || it.playlistId.isNotBlank()
    } ?: items.first()
}
