/*
 * Holds a device's reported result for a command, optionally with coordinates, accuracy, an
 * encoded artifact and a time-to-live.
 */
package com.lorriRix.devicecontrol

/**
 * Only status is required; every other field defaults to empty or null.
 */
data class ChildDeviceCommandSubmission(
    val status: String,
    val message: String = "",
    val resultMessage: String = "",
    val errorCode: String = "",
    val locationLabel: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracyMeters: Float? = null,
    val artifactBase64: String = "",
    val artifactMimeType: String = "",
    val artifactName: String = "",
    val ttlMs: Long? = null,
)
