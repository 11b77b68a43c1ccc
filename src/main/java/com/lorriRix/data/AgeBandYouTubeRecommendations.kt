/*
 * Holds one age band's recommended YouTube channels, split into always-on, reward and chore lists.
 * It can return them as titled buckets or as one sorted list.
 */
package com.lorriRix.data

import com.lorriRix.model.AllowedChannel

internal data class AgeBandYouTubeRecommendations(
    val alwaysOn: List<AllowedChannel>,
    val reward: List<AllowedChannel>,
    val chore: List<AllowedChannel>,
) {
    /**
     * Buckets keep a fixed order of Always On, Reward, Chore, and any bucket with no channels is
     * left out.
     */
    fun buckets(): List<RecommendedYouTubeChannelBucket> = listOf(
        RecommendedYouTubeChannelBucket(
            title = "Always On",
            summary = "Fun plus learning that is safe to leave available for this age.",
            channels = alwaysOn,
        ),
        RecommendedYouTubeChannelBucket(
            title = "Reward",
            summary = "Entertainment-heavy channels that should spend reward time.",
            channels = reward,
        ),
        RecommendedYouTubeChannelBucket(
            title = "Chore",
            summary = "More intensive learning picks for focused, academic watch time.",
            channels = chore,
        ),
    ).filter { bucket ->
        bucket.channels.isNotEmpty()
    }

    /**
     * The three lists are joined and then sorted. A channel listed twice stays twice.
     */
    fun channels(): List<AllowedChannel> = sortRecommendedChannels(alwaysOn + reward + chore)
}
