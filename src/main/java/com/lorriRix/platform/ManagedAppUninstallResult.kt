package com.lorriRix.platform

/**
 * The status is one of blocked, completed, interactive_required, failed or timeout.
 */
data class ManagedAppUninstallResult(
    val success: Boolean,
    val status: String,
    val message: String,
)
