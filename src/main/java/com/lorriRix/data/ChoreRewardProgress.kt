package com.lorriRix.data

/**
 * Tracks reward seconds, carryover seconds and completed blocks, all starting at zero.
 */
data class ChoreRewardProgress(
    val rewardDeltaSeconds: Long = 0L,
    val carryoverSeconds: Long = 0L,
    val completedRewardBlocks: Long = 0L,
)
