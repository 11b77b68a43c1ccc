package com.lorriRix.devicecontrol

/**
 * A fix from the platform's location service.
 */
data class ChildDeviceLocationSnapshot(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float?,
    val provider: String,
    val capturedAtMs: Long,
)
