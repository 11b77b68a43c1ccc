/*
 * Pairs the seconds charged to the scheduled allowance and the persistent balance.
 */
package com.lorriRix.data

internal data class RewardConsumptionBreakdown(
    val scheduledRewardSeconds: Long = 0L,
    val persistentRewardSeconds: Long = 0L
)
