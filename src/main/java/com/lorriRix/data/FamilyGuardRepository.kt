package com.lorriRix.data

import java.util.Locale

private val PAUSED_SCREEN_CLOCK_PACKAGES = setOf(
    "com.google.android.deskclock",
    "com.android.deskclock",
    "com.sec.android.app.clockpackage",
    "com.lenovo.deskclock",
    "com.coloros.alarmclock",
    "com.oneplus.deskclock",
)

/**
 * Matching trims and lowercases first; besides the listed set, any name containing "deskclock",
 * "alarmclock" or ".clock" also matches.
 */
internal fun isPausedScreenClockPackageName(packageName: String): Boolean {
    val normalized = packageName.trim().lowercase(Locale.US)
    return normalized in PAUSED_SCREEN_CLOCK_PACKAGES ||
        normalized.contains("deskclock") ||
        normalized.contains("alarmclock") ||
        normalized.contains(".clock")
}

private const val LEGACY_DEFAULT_AUTO_BLOCKED_NOTE = "New apps start blocked for safety."
private const val DEFAULT_PARENT_TOOLS_ACCESS_MINUTES = 60
private const val DEVICE_ACTION_POLL_INTERVAL_MS = 1_250L
private const val DEVICE_ACTION_LOCATE_TIMEOUT_MS = 75_000L
private const val DEVICE_ACTION_FIND_ME_TIMEOUT_MS = 45_000L
private const val DEVICE_ACTION_CAPTURE_TIMEOUT_MS = 180_000L
private const val SCREEN_TIME_PHASE_MINUTES = 5
private const val MAX_SCREEN_TIME_END_MESSAGE_LENGTH = 240
/**
 * Statuses after which a device action has ended; membership is case-sensitive, so compare
 * lowercase strings.
 */
internal val DEVICE_ACTION_TERMINAL_STATUSES = setOf(
    "completed",
    "failed",
    "cancelled",
    "expired",
    "unsupported",
    "interactive_required",
    "manual_required",
)
