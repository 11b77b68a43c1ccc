package com.lorriRix.model

/**
 * The running timer of the app in the foreground, as the live timer overlay shows it.
 */
data class ActiveAppTimerSnapshot(
    val packageName: String,
    val label: String,
    val category: AppAccessCategory,
    val remainingRewardSeconds: Long?,
    val rewardDeltaPreviewSeconds: Long,
)
