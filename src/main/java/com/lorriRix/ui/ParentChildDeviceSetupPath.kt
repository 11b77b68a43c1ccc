/*
 * Two setup choices for a child device, each with its own heading, badge and requirements text for
 * display.
 */
package com.lorriRix.ui

internal enum class ParentChildDeviceSetupPath(
    val title: String,
    val badge: String,
    val summary: String
) {
    FULL_RESET_QR(
        title = "Fully secure Setup",
        badge = "(Recommended)",
        summary = "Requirements: Child device must be Android 14 or higher. Factory reset required. The QR installs the protected child setup, then the 6-digit family code links the device."
    ),
    /**
     * The badge is an empty string, so only the first entry has badge text.
     */
    LIGHT_PLAY(
        title = "Play Store Install",
        badge = "",
        summary = "Less secure. Recommended only for younger children because older children may find a way to bypass restrictions. Requirements: Play login on the child device. Android 14 or higher."
    )
}
