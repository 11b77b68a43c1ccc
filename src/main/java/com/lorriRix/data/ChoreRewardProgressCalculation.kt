package com.lorriRix.data

import com.lorriRix.model.DEFAULT_REWARD_GRANT_INTERVAL_SECONDS
import kotlin.math.roundToLong

fun calculateChoreRewardProgress(
    carryoverSeconds: Long,
    sessionEligibleSeconds: Long,
    rewardGrantIntervalSeconds: Long,
    rewardMultiplier: Float,
): ChoreRewardProgress {
    val normalizedCarryover = carryoverSeconds.coerceAtLeast(0L)
    val normalizedSessionSeconds = sessionEligibleSeconds.coerceAtLeast(0L)
    // A zero or negative interval falls back to 600 seconds, avoiding division by zero.
    val normalizedInterval = rewardGrantIntervalSeconds.takeIf { it > 0L } ?: DEFAULT_REWARD_GRANT_INTERVAL_SECONDS

    val totalEligibleSeconds = normalizedCarryover + normalizedSessionSeconds
    val completedBlocks = totalEligibleSeconds / normalizedInterval
    // Below one full block, all eligible time carries over with no reward.
    if (completedBlocks <= 0L) {
        return ChoreRewardProgress(
            carryoverSeconds = totalEligibleSeconds,
        )
    }

    val consumedSeconds = completedBlocks * normalizedInterval
    // Example: interval 600, total 1350 gives 2 blocks, 1200 consumed, 150 carried; multiplier 1.5
    // grants 1800. Multiplier floors at 0.1.
    val rewardDeltaSeconds = (
        consumedSeconds * rewardMultiplier.coerceAtLeast(0.1f)
    ).roundToLong()
    return ChoreRewardProgress(
        rewardDeltaSeconds = rewardDeltaSeconds,
        carryoverSeconds = totalEligibleSeconds - consumedSeconds,
        completedRewardBlocks = completedBlocks,
    )
}
