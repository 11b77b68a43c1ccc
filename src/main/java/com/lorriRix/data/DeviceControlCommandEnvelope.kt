/*
 * Pairs an ok flag and warning text with a command that may be null.
 */
package com.lorriRix.data

data class DeviceControlCommandEnvelope(
    val ok: Boolean = false,
    val command: DeviceControlCommandResponse? = null,
    val warning: String = "",
)
