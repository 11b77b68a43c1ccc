/*
 * Quiet window in whole hours, on by default from 19 to 7.
 */
package com.lorriRix.model

data class QuietHours(
    val enabled: Boolean = true,
    val startHour: Int = 19,
    val endHour: Int = 7
)
