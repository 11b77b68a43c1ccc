/*
 * Groups used, left, total and earned-today durations, all counted in seconds.
 */
package com.lorriRix.ui

internal data class DashboardTimeSnapshot(
    val usedSeconds: Long,
    val leftSeconds: Long,
    val totalSeconds: Long,
    val earnedTodaySeconds: Long
)
