/*
 * Holds one location attempt's result: optional snapshot, status string, and message defaulting to
 * empty.
 */
package com.lorriRix.devicecontrol

data class ChildDeviceLocationAttempt(
    val snapshot: ChildDeviceLocationSnapshot? = null,
    val status: String,
    val message: String = ""
)
