package com.altania.auth

import com.lorriRix.model.AllowedChannel
import com.lorriRix.model.ManagedAppRule
import com.lorriRix.model.PhysicalChore

/**
 * SetupChildSettingsRequest is private to this class, so only code here can build it. Every field
 * defaults to null, so a no-argument instance carries no settings, and copy() can set fields one
 * at a time.
 */
class AltaniaFamilyBootstrapClient {

    // Holder for the child settings; every field is optional.
    private data class SetupChildSettingsRequest(
        val rewardVaultCapSeconds: Long? = null,
        val dailyRewardTargetSeconds: Long? = null,
        val chores: List<PhysicalChore>? = null,
        val rewardColumnVisible: Boolean? = null,
        val rewardCountdownEnabled: Boolean? = null,
        val choreStopwatchEnabled: Boolean? = null,
        val persistentRewardResetPolicy: String? = null,
        val dashboardLayout: String? = null,
        val dashboardPalette: String? = null,
        val youtubeKidsProLauncherEnabled: Boolean? = null,
        val safeYoutubeChannels: List<AllowedChannel>? = null,
        val screenTimePhases: List<ScreenTimePhaseRequest>? = null,
        val quietHours: QuietHoursRequest? = null,
        val screenTimeEndMessage: String? = null,
        val appRules: List<ManagedAppRule>? = null,
        val parentSetupGuideCompleted: Boolean? = null,
    )

}
