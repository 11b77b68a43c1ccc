/*
 * Combines stored and incoming child settings into a single SetupChildSettings, field by field. A
 * null argument means there is nothing to merge from that side. When both arguments are present,
 * each field of the result prefers the incoming value and keeps the existing one only where
 * incoming holds null.
 */
package com.altania.auth

import com.lorriRix.model.SetupChildSettings

internal fun mergeSetupChildSettings(
    existing: SetupChildSettings?,
    incoming: SetupChildSettings?
): SetupChildSettings? {
    // If both arguments are null the result is null. If only existing is null, incoming is
    // returned as-is without copying.
    if (existing == null) return incoming
    if (incoming == null) return existing
    // Only null falls back, so any non-null incoming value, including false or zero, overrides
    // existing. For example, incoming with dailyRewardTargetSeconds 1800 and chores null, merged
    // with existing chores, yields 1800 together with the existing chores.
    return SetupChildSettings(
        rewardVaultCapSeconds = incoming.rewardVaultCapSeconds ?: existing.rewardVaultCapSeconds,
        dailyRewardTargetSeconds = incoming.dailyRewardTargetSeconds ?: existing.dailyRewardTargetSeconds,
        chores = incoming.chores ?: existing.chores,
        rewardColumnVisible = incoming.rewardColumnVisible ?: existing.rewardColumnVisible,
        rewardCountdownEnabled = incoming.rewardCountdownEnabled ?: existing.rewardCountdownEnabled,
        choreStopwatchEnabled = incoming.choreStopwatchEnabled ?: existing.choreStopwatchEnabled,
        persistentRewardResetPolicy = incoming.persistentRewardResetPolicy ?: existing.persistentRewardResetPolicy,
        dashboardLayout = incoming.dashboardLayout ?: existing.dashboardLayout,
        dashboardPalette = incoming.dashboardPalette ?: existing.dashboardPalette,
        youtubeKidsProLauncherEnabled = incoming.youtubeKidsProLauncherEnabled ?: existing.youtubeKidsProLauncherEnabled,
        safeYoutubeChannels = incoming.safeYoutubeChannels ?: existing.safeYoutubeChannels,
        screenTimePhases = incoming.screenTimePhases ?: existing.screenTimePhases,
        quietHours = incoming.quietHours ?: existing.quietHours,
        screenTimeEndMessage = incoming.screenTimeEndMessage ?: existing.screenTimeEndMessage,
        appRules = incoming.appRules ?: existing.appRules,
        parentSetupGuideCompleted = incoming.parentSetupGuideCompleted ?: existing.parentSetupGuideCompleted
    )
}
