/*
 * Holds battery percent and charging flag, defaulting to 100 and not charging.
 */
package com.lorriRix.ui

data class DeviceBatterySnapshot(
    val levelPercent: Int = 100,
    val isCharging: Boolean = false
)
