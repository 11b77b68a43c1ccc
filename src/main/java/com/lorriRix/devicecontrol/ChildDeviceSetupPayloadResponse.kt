package com.lorriRix.devicecontrol

/**
 * Setup payload response for a child device.
 * setupPayloadBase64 is the base64-encoded Setup Payload.
 */
data class ChildDeviceSetupPayloadResponse(
    val ok: Boolean = true,
    val deviceId: String = "",
    val setupPayloadBase64: String = "",
    val updatedAtMs: Long = 0L,
    val familyId: String = "",
    val householdName: String = "",
    val parentName: String = "",
    val parentGuardianTwoName: String = "",
    val parentPin: String = "",
    val parentEmail: String = "",
    val deviceLabel: String = "",
    val installMode: String = ""
)
