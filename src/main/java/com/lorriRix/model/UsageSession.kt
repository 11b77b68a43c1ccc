/*
 * Records one app usage session as an immutable value, with its start, duration, and reward
 * seconds gained or spent.
 */
package com.lorriRix.model

data class UsageSession(
    val id: String = "",
    val label: String = "",
    val packageName: String = "",
    val startedAt: Long = 0L,
    val durationSeconds: Long = 0L,
    val rewardDeltaSeconds: Long = 0L,
    val rewardSpentSeconds: Long = 0L,
    val usageType: UsageType = UsageType.ALWAYS_ON,
    val detail: String = "",
)
