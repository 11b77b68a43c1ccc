/*
 * An immutable value that bundles the installed and latest version details, the auto-update flag,
 * install progress, and the results of the last check and install attempt.
 */
package com.altania.updates

/**
 * As a data class, it gives value equality and copy(), so an updated snapshot is a new instance.
 */
data class AltaniaAppUpdateSnapshot(
    val currentVersionName: String,
    val currentVersionCode: Int,
    val latestVersionName: String,
    val latestVersionCode: Int,
    val latestVersionLabel: String,
    val latestReleaseNotes: List<String>,
    val autoUpdateEnabled: Boolean,
    val updateAvailable: Boolean,
    val installInProgress: Boolean,
    val installProgressPercent: Int,
    val installProgressStage: String,
    val installProgressDetail: String,
    val lastCheckedAt: Long,
    val lastRemoteChecksum: String,
    val lastInstallStatus: String,
    val lastError: String,
)
