package com.lorriRix.ui

/**
 * Groups one set of dashboard time figures, all measured in seconds.
 */
private data class DashboardTimeSnapshot(
    val usedSeconds: Long,
    val leftSeconds: Long,
    val totalSeconds: Long,
    val earnedTodaySeconds: Long
)
