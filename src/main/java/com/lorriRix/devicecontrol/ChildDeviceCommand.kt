package com.lorriRix.devicecontrol

/**
 * One parent command that waits for this child tablet: find_me, locate, screenshot_request or
 * camera_shot_request.
 */
data class ChildDeviceCommand(
    val id: String = "",
    val type: String = "",
    val status: String = "",
    val requestedAtMs: Long = 0L,
    val details: Map<String, Any?> = emptyMap(),
)
