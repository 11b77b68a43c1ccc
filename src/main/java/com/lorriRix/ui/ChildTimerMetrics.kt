/*
 * Groups a timer's limit, used and remaining seconds, progress, and display labels.
 */
package com.lorriRix.ui

internal data class ChildTimerMetrics(
    val limitSeconds: Long,
    val usedSeconds: Long,
    val remainingSeconds: Long,
    val progress: Float,
    val limitLabel: String,
    val countdownSupporting: String
)
