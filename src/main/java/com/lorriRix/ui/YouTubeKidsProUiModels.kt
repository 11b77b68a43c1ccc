/*
 * Sorts approved channels into three display lanes, groups them into collections and turns each
 * collection into media entries. buildYouTubeKidsProCollections groups channels by lane plus a
 * normalized seed from collectionSeed, takes each collection's text from its alphabetically first
 * channel, and orders collections by lane and title. buildYouTubeKidsProMediaItems then takes one
 * of those collections and builds video, playlist or fallback channel entries for each channel in
 * it. Every function here is a pure top-level function with no shared state, so they can be called
 * in any order.
 */
package com.lorriRix.ui

import com.lorriRix.model.AllowedChannel
import com.lorriRix.model.YouTubeKidsProCategory

/**
 * LEARNING and ALWAYS_ON both map to the ALWAYS_ON lane, so learning channels are grouped,
 * labelled and sorted as always-on content.
 */
fun YouTubeKidsProCategory.toYouTubeKidsProLane(): YouTubeKidsProLane = when (this) {
    YouTubeKidsProCategory.LEARNING -> YouTubeKidsProLane.ALWAYS_ON
    YouTubeKidsProCategory.REWARD -> YouTubeKidsProLane.REWARD
    YouTubeKidsProCategory.CHORE -> YouTubeKidsProLane.CHORE
    YouTubeKidsProCategory.ALWAYS_ON -> YouTubeKidsProLane.ALWAYS_ON
}

/**
 * The label comes from the lane, not the category, so a LEARNING channel is shown as "Always On".
 */
fun YouTubeKidsProCategory.displayLabel(): String = when (toYouTubeKidsProLane()) {
    YouTubeKidsProLane.ALWAYS_ON -> "Always On"
    YouTubeKidsProLane.REWARD -> "Reward"
    YouTubeKidsProLane.CHORE -> "Chore"
}

fun AllowedChannel.effectiveVideoLane(): YouTubeKidsProLane = category.toYouTubeKidsProLane()

/**
 * Non-chore channels return 0, and chore channels return at least 0.1: a stored 0 or -2 becomes
 * 0.1, while 1.5 stays 1.5.
 */
fun AllowedChannel.effectiveChoreRewardMultiplier(): Float =
    if (effectiveVideoLane() == YouTubeKidsProLane.CHORE) choreRewardMultiplier.coerceAtLeast(0.1f) else 0f

/**
 * Channels with the same seed but different lanes go into separate collections, because the lane
 * name is part of the key.
 */
fun buildYouTubeKidsProCollections(channels: List<AllowedChannel>): List<YouTubeKidsProCollection> =
    channels.groupBy { channel -> "${channel.effectiveVideoLane().name}:${channel.collectionSeed()}" }
        .map { (_, items) ->
            val sortedItems = items.sortedBy { it.title.lowercase() }
            // groupBy never yields an empty group, so first() always has an element, and it is the
            // channel whose lowercase title sorts first.
            val seed = sortedItems.first().collectionSeed()
            val lane = sortedItems.first().effectiveVideoLane()
            // The title falls back to the source label, while sourceLabel below falls back to the
            // title, so both stay non-blank when either field is set.
            val title = sortedItems.first().title.ifBlank { sortedItems.first().sourceLabel.ifBlank { "Approved channel" } }
            YouTubeKidsProCollection(
                key = "${lane.name}:${seed}",
                title = title,
                sourceLabel = sortedItems.first().sourceLabel.ifBlank { sortedItems.first().title.ifBlank { "Approved channel" } },
                description = sortedItems.first().description.ifBlank { sortedItems.first().notes.ifBlank { "Curated by your parent dashboard." } },
                lane = lane,
                items = sortedItems,
            )
        }
        .sortedWith(compareBy<YouTubeKidsProCollection> { it.lane.ordinal }.thenBy { it.title.lowercase() })

/**
 * flatMap keeps the sorted channel order, and each channel's entries stay next to each other.
 */
fun buildYouTubeKidsProMediaItems(collection: YouTubeKidsProCollection): List<YouTubeKidsProMediaItem> =
    collection.items.flatMap { channel ->
        buildList {
            // The video thumbnail URL is built directly from the featured video id.
            if (channel.featuredVideoId.isNotBlank()) {
                add(
                    YouTubeKidsProMediaItem(
                        id = channel.id + ":video",
                        title = channel.title,
                        creatorTitle = channel.title.ifBlank { collection.title },
                        subtitle = channel.sourceLabel.ifBlank { channel.title.ifBlank { collection.title } },
                        description = channel.description.ifBlank { channel.notes },
                        lane = channel.effectiveVideoLane(),
                        kind = YouTubeKidsProMediaKind.VIDEO,
                        featuredVideoId = channel.featuredVideoId,
                        playlistId = "",
                        thumbnailUrl = "https://i.ytimg.com/vi/${channel.featuredVideoId}/hqdefault.jpg",
                        thumbnailBadgeLabel = "",
                        channelUrl = channel.channelUrl,
                        sourceChannel = channel,
                    ),
                )
            }
            // A channel with both a video and a playlist yields two entries, video first, and the
            // playlist reuses the video's thumbnail or gets an empty one.
            if (channel.playlistId.isNotBlank()) {
                add(
                    YouTubeKidsProMediaItem(
                        id = channel.id + ":playlist",
                        title = channel.title,
                        creatorTitle = channel.title.ifBlank { collection.title },
                        subtitle = channel.sourceLabel.ifBlank { channel.title.ifBlank { collection.title } },
                        description = channel.description.ifBlank { channel.notes },
                        lane = channel.effectiveVideoLane(),
                        kind = YouTubeKidsProMediaKind.PLAYLIST,
                        featuredVideoId = channel.featuredVideoId,
                        playlistId = channel.playlistId,
                        thumbnailUrl = channel.featuredVideoId.takeIf { it.isNotBlank() }?.let { "https://i.ytimg.com/vi/$it/hqdefault.jpg" }.orEmpty(),
                        thumbnailBadgeLabel = "Playlist",
                        channelUrl = channel.channelUrl,
                        sourceChannel = channel,
                    ),
                )
            }
            // isEmpty checks the list being built, so the channel entry is added only when no
            // video or playlist entry was added, and each channel yields at least one entry.
            if (isEmpty()) {
                add(
                    YouTubeKidsProMediaItem(
                        id = channel.id + ":channel",
                        title = channel.title,
                        creatorTitle = channel.title.ifBlank { collection.title },
                        subtitle = channel.sourceLabel.ifBlank { channel.title.ifBlank { collection.title } },
                        description = channel.description.ifBlank { channel.notes },
                        lane = channel.effectiveVideoLane(),
                        kind = YouTubeKidsProMediaKind.CHANNEL,
                        featuredVideoId = "",
                        playlistId = "",
                        thumbnailUrl = "",
                        thumbnailBadgeLabel = "",
                        channelUrl = channel.channelUrl,
                        sourceChannel = channel,
                    ),
                )
            }
        }
    }

// Grouping key: URL handle, else URL slug, else channel id precedence, falling back to source label and title.
private fun AllowedChannel.collectionSeed(): String {
    val handle = channelUrl.substringAfter('@', "").substringBefore('/')
    val channelSlug = handle.ifBlank { channelUrl.substringAfterLast('/').substringBefore('?') }
    // A non-blank channelId takes precedence over both the handle and the slug taken from the URL.
    val channelIdSeed = channelId.ifBlank { channelSlug }
    val sourceSeed = channelIdSeed.ifBlank { sourceLabel }
    // Trimming and lowercasing let seeds that differ only in case or surrounding spaces share one
    // collection.
    return sourceSeed.ifBlank { title }.trim().lowercase()
}
