package com.lorriRix.model

/**
 * Child settings snapshot for setup. Every field is optional and defaults to null.
 */
data class SetupChildSettings(
    val rewardVaultCapSeconds: Long? = null,
    val dailyRewardTargetSeconds: Long? = null,
    val chores: List<PhysicalChore>? = null,
    val rewardColumnVisible: Boolean? = null,
    val rewardCountdownEnabled: Boolean? = null,
    val choreStopwatchEnabled: Boolean? = null,
    val persistentRewardResetPolicy: PersistentRewardResetPolicy? = null,
    val dashboardLayout: ChildDashboardLayout? = null,
    val dashboardPalette: ThemePalettePreset? = null,
    val youtubeKidsProLauncherEnabled: Boolean? = null,
    val safeYoutubeChannels: List<AllowedChannel>? = null,
    val screenTimePhases: List<ScreenTimePhase>? = null,
    val quietHours: QuietHours? = null,
    val screenTimeEndMessage: String? = null,
    val appRules: List<ManagedAppRule>? = null,
    val parentSetupGuideCompleted: Boolean? = null,
)
