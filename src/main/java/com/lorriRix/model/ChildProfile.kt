/*
 * Holds one child's settings and state as a data class: reward balance and limits, chores, app
 * rules, usage, carryover maps, theme choices and screen-time settings. Every constructor
 * parameter has a default, so a profile can be built with no arguments. The body stores nothing;
 * its properties are computed from the stored fields, the age band or the chosen layout on each
 * read.
 */
package com.lorriRix.model

/**
 * The vault cap defaults to 10 * 60 * 60 = 36000 seconds, and the daily target to 2 * 60 * 60 =
 * 7200 seconds.
 */
data class ChildProfile(
    val id: String = "",
    val name: String = "",
    val dateOfBirthIso: String = "",
    val ageBand: AgeBand = AgeBand.KIDS,
    val rewardBalanceSeconds: Long = 0,
    val rewardVaultCapSeconds: Long = 10 * 60 * 60,
    val dailyRewardTargetSeconds: Long = 2 * 60 * 60,
    val chores: List<PhysicalChore> = emptyList(),
    val appRules: List<ManagedAppRule> = emptyList(),
    val usageSessions: List<UsageSession> = emptyList(),
    val choreCarryoverSecondsByPackage: Map<String, Long> = emptyMap(),
    val youtubeChoreCarryoverSecondsByChannelId: Map<String, Long> = emptyMap(),
    val choreCarryoverResetMarker: String = "",
    val graceUnlocks: List<GraceUnlock> = emptyList(),
    val rewardColumnVisible: Boolean = true,
    val rewardCountdownEnabledOverride: Boolean? = null,
    val choreStopwatchEnabledOverride: Boolean? = null,
    val persistentRewardResetPolicy: PersistentRewardResetPolicy = PersistentRewardResetPolicy.NEVER,
    val persistentRewardResetMarker: String = "",
    val dashboardLayout: ChildDashboardLayout = ChildDashboardLayout.SLEEK_DARK,
    val dashboardPalette: ThemePalettePreset = ThemePalettePreset.SKY,
    val youtubeKidsProLauncherEnabled: Boolean? = null,
    val safeYoutubeChannels: List<AllowedChannel> = emptyList(),
    val safeTubeWatchHistory: List<YouTubeKidsProWatchEntry> = emptyList(),
    val screenTimePhases: List<ScreenTimePhase> = emptyList(),
    val quietHours: QuietHours = QuietHours(),
    val screenTimeEndMessage: String = "",
    val parentSetupGuideCompleted: Boolean = false,
) {
    // Returns the same list as safeYoutubeChannels under a second name; the next property does the
    // same for the watch history.
    val youtubeKidsProChannels: List<AllowedChannel>
        get() = safeYoutubeChannels

    val youtubeKidsProWatchHistory: List<YouTubeKidsProWatchEntry>
        get() = safeTubeWatchHistory

    // Both null and true count as visible, so the launcher is hidden only when explicitly set to
    // false.
    val youtubeKidsProLauncherVisible: Boolean
        get() = youtubeKidsProLauncherEnabled != false

    val restrictionMode: RestrictionMode
        get() = ageBand.restrictionMode

    val rewardBalanceLabel: String
        get() = rewardBalanceSeconds.toFriendlyDuration()

    // An unset override means the countdown is on; the stopwatch below follows the same rule.
    val rewardCountdownEnabled: Boolean
        get() = rewardCountdownEnabledOverride ?: true

    val choreStopwatchEnabled: Boolean
        get() = choreStopwatchEnabledOverride ?: true

    val availableDashboardLayouts: List<ChildDashboardLayout>
        get() = ChildDashboardLayout.entries

    // The palettes offered depend on the current layout, so changing the layout can change this
    // list.
    val availableDashboardPalettes: List<ThemePalettePreset>
        get() = dashboardPalettesFor(dashboardLayout)

    val dashboardThemeLabel: String
        get() = "${dashboardLayout.title} / ${dashboardPalette.title}"

    val protectedModeEnabled: Boolean
        get() = ageBand.requiresProtectedMode
}
