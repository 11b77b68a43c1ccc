/*
 * Result of one device command; the flags below derive from status, coordinates and artifact.
 */
package com.lorriRix.model

data class ParentDeviceActionOutcome(
    val deviceId: String = "",
    val commandId: String = "",
    val action: ParentDeviceAction = ParentDeviceAction.FIND_ME,
    val status: String = "",
    val title: String = "",
    val message: String = "",
    val warning: String = "",
    val locationLabel: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracyMeters: Float? = null,
    val artifact: ParentDeviceActionArtifact? = null
) {
    /**
     * Exact, case-sensitive match against seven statuses, so "Completed" or "" is not terminal.
     */
    val isTerminal: Boolean
        get() = status in setOf("completed", "failed", "cancelled", "expired", "unsupported", "interactive_required", "manual_required")

    val hasCoordinates: Boolean
        get() = latitude != null && longitude != null

    /**
     * Example: status "failed" with both coordinates gives false.
     */
    val hasCompletedLocation: Boolean
        get() = status == "completed" && hasCoordinates

    /**
     * False for a null artifact, null bytes or an empty array.
     */
    val hasArtifactPreview: Boolean
        get() = artifact?.bytes?.isNotEmpty() == true
}
