/*
 * Server reply to telemetry; an empty reply defaults to accepted with no polling delay.
 */
package com.lorriRix.devicecontrol

data class ChildDeviceTelemetryResponse(
    val accepted: Boolean = true,
    val pollAfterMs: Long? = null,
)
