/*
 * Install states a child summary can carry, each with a label and an icon for display.
 */
package com.lorriRix.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.HourglassBottom
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class ParentOverviewChildInstallState(
    val label: String,
    val icon: ImageVector
) {
    UNKNOWN("Awaiting sync", Icons.Rounded.HourglassBottom),
    FULL_LOCKDOWN("QR lock-down", Icons.Rounded.Shield),
    /**
     * Shares its label with FULL_LOCKDOWN, so only the icon tells the two apart; PLAY_STORE and
     * STANDARD pair up the same way.
     */
    LOCKDOWN_PATH("QR lock-down", Icons.Rounded.Lock),
    PLAY_STORE("App install", Icons.Rounded.PlayArrow),
    STANDARD("App install", Icons.Rounded.Download)
}
