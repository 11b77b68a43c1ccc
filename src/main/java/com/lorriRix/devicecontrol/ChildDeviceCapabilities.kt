package com.lorriRix.devicecontrol

/**
 * What this tablet can do for a parent's command; a capture can only run through the tablet's own
 * manual approval.
 */
data class ChildDeviceCapabilities(
    val findMe: Boolean,
    val locate: Boolean,
    val screenshot: Boolean,
    val cameraShot: Boolean,
)
