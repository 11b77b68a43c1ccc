/*
 * Holds one immutable snapshot of a child's screen access: whether a schedule and the dashboard
 * are active, the current phase's end and reward allowance, used and remaining reward seconds, the
 * persistent reward balance, whether reward access is open now or blocked and why, and when the
 * next windows start.
 */
package com.lorriRix.model

/**
 * Every field has a default, so ChildScreenAccessState() means no schedule, no dashboard and no
 * reward access, with zero reward seconds; nullable times and allowances default to null, and
 * String fields default to empty.
 */
data class ChildScreenAccessState(
    val scheduleActive: Boolean = false,
    val dashboardAccessible: Boolean = false,
    val activePhaseLabel: String = "",
    val activePhaseEndsAtMillis: Long? = null,
    val activePhaseEndsLabel: String = "",
    val activePhaseRewardAllowanceSeconds: Long? = null,
    val activePhaseRewardUsedSeconds: Long = 0L,
    val activePhaseRewardRemainingSeconds: Long? = null,
    val activePhaseRewardAppsEnabled: Boolean = true,
    val persistentRewardBalanceSeconds: Long = 0L,
    val rewardAvailableNowSeconds: Long = 0L,
    val rewardAccessAvailableNow: Boolean = false,
    val rewardAccessBlockedBySchedule: Boolean = false,
    val rewardAccessBlockedReason: String = "",
    val nextWindowStartsAtMillis: Long? = null,
    val nextWindowLabel: String = "",
    val nextRewardWindowStartsAtMillis: Long? = null,
    val nextRewardWindowLabel: String = "",
    val returnsInLabel: String = ""
)
