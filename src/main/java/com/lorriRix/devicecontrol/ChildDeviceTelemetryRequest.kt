/*
 * Immutable payload pairing a reason and a send time with one device snapshot.
 */
package com.lorriRix.devicecontrol

data class ChildDeviceTelemetryRequest(
    val reason: String,
    val sentAtMs: Long,
    val device: ChildDeviceSnapshot,
)
