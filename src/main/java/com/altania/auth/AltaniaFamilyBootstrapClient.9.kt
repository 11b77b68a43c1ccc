package com.altania.auth

// Nested data holders for bootstrap responses and the child device registry.
class AltaniaFamilyBootstrapClient {

    /**
     * Every field defaults to null, so any value may be absent and callers must null-check each
     * one before use.
     */
    private data class BootstrapScreenTimePhase(
        val id: String? = null,
        val label: String? = null,
        val dayOfWeek: Int? = null,
        val startMinuteOfDay: Int? = null,
        val endMinuteOfDay: Int? = null,
        val startHour: Int? = null,
        val endHour: Int? = null,
        val rewardAllowanceSeconds: Long? = null,
        val enabled: Boolean? = null,
        val rewardAppsEnabled: Boolean? = null,
        val screenTimeEndMessageEnabled: Boolean? = null
    )

    private data class BootstrapQuietHours(
        val enabled: Boolean? = null,
        val startHour: Int? = null,
        val endHour: Int? = null
    )

    /**
     * A null list is distinct from an empty one.
     */
    private data class BootstrapResponse(
        val profile: BootstrapProfile? = null,
        val families: List<BootstrapFamily>? = null,
        val activeFamilyId: String? = null,
        val billing: BootstrapBillingStatus? = null,
        val devices: List<BootstrapDevice>? = null
    )

    /**
     * Fields default to empty strings and false rather than null, so a value may be blank without
     * being null.
     */
    internal data class ChildDeviceRegistryInstalledApp(
        val packageName: String = "",
        val label: String = "",
        val iconBase64: String = "",
        val isSystemApp: Boolean = false
    )

}
