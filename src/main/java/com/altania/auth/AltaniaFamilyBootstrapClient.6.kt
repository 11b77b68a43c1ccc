package com.altania.auth

import com.lorriRix.model.AllowedChannel
import com.lorriRix.model.ManagedAppRule
import com.lorriRix.model.PhysicalChore

class AltaniaFamilyBootstrapClient {
    /**
     * Every field is nullable and defaults to null, so an instance can be built with no arguments,
     * and a missing value stays null rather than becoming false, zero or an empty string.
     */
    private data class BootstrapChild(
        val id: String? = null,
        val name: String? = null,
        val dateOfBirthIso: String? = null,
        val ageBand: String? = null,
        val selected: Boolean? = null,
        val settings: BootstrapChildSettings? = null,
    )

    /**
     * Null here is kept distinct from false, zero or an empty list.
     */
    private data class BootstrapChildSettings(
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
        val screenTimePhases: List<BootstrapScreenTimePhase>? = null,
        val quietHours: BootstrapQuietHours? = null,
        val screenTimeEndMessage: String? = null,
        val appRules: List<ManagedAppRule>? = null,
        val parentSetupGuideCompleted: Boolean? = null,
    )

    /**
     * Holds both single-child fields and an assignedChildren list, each of which may be null
     * independently.
     */
    private data class BootstrapDevice(
        val id: String? = null,
        val familyId: String? = null,
        val childName: String? = null,
        val childDateOfBirthIso: String? = null,
        val assignedChildren: List<BootstrapChild>? = null,
        val label: String? = null,
        val ageBand: String? = null,
        val installMode: String? = null,
    )

}
