/*
 * Carries one device command's identity, status texts, request and completion times, optional
 * location fix and artifact details. Every field has a default, so a partial instance can be built
 * without arguments.
 */
package com.lorriRix.data

data class DeviceControlCommandResponse(
    val id: String = "",
    val deviceId: String = "",
    val action: String = "",
    val type: String = "",
    val label: String = "",
    val title: String = "",
    val status: String = "",
    val resultMessage: String = "",
    val message: String = "",
    val errorCode: String = "",
    val requestedAtMs: Long = 0L,
    val completedAtMs: Long = 0L,
    val warning: String = "",
    val safetyFallback: String = "",
    val locationLabel: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracyMeters: Float? = null,
    val artifactId: String = "",
    val artifactMimeType: String = "",
    val artifactName: String = "",
    val artifacts: List<DeviceControlArtifactResponse> = emptyList(),
) {
    /**
     * Checked against DEVICE_ACTION_TERMINAL_STATUSES on every read rather than stored, so it is
     * not a constructor parameter and is left out of equals and copy.
     */
    val isTerminal: Boolean
        get() = status in DEVICE_ACTION_TERMINAL_STATUSES
}
