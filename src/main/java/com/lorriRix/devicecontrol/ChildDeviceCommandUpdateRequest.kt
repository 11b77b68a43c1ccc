/*
 * Describes an update about a command: its type, status, message and report time in milliseconds,
 * plus optional location, free-form details, an artifact and a time-to-live.
 */
package com.lorriRix.devicecontrol

/**
 * The first four fields have no default; details defaults to an empty map.
 */
data class ChildDeviceCommandUpdateRequest(
    val type: String,
    val status: String,
    val message: String,
    val reportedAtMs: Long,
    val locationLabel: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracyMeters: Float? = null,
    val details: Map<String, Any> = emptyMap(),
    val artifactBase64: String = "",
    val artifactMimeType: String = "",
    val artifactName: String = "",
    val ttlMs: Long? = null,
)
