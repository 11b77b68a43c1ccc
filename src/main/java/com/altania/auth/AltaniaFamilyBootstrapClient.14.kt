package com.altania.auth

class AltaniaFamilyBootstrapClient {
    /**
     * Defaults put startHour above endHour, so the window runs from 19 to 7 across midnight.
     */
    private data class QuietHoursRequest(
        val enabled: Boolean = true,
        val startHour: Int = 19,
        val endHour: Int = 7
    )

    /**
     * The minute fields default to -1, outside the 0 to 1439 minute-of-day range, alongside
     * separate hour fields.
     */
    private data class ScreenTimePhaseRequest(
        val id: String = "",
        val label: String = "",
        val dayOfWeek: Int = 0,
        val startMinuteOfDay: Int = -1,
        val endMinuteOfDay: Int = -1,
        val startHour: Int = 0,
        val endHour: Int = 0,
        val rewardAllowanceSeconds: Long = 0,
        val enabled: Boolean = true,
        val rewardAppsEnabled: Boolean = true,
        val screenTimeEndMessageEnabled: Boolean? = null
    )

    private data class SetupChildRequest(
        val id: String = "",
        val name: String = "",
        val dateOfBirthIso: String = "",
        val ageBand: String = "KIDS",
        val selected: Boolean = true,
        val settings: SetupChildSettingsRequest? = null
    )
}
