/*
 * Holds a success flag, a device id and a command list, each with a default value.
 */
package com.lorriRix.devicecontrol

data class ChildDeviceCommandBatchResponse(
    val ok: Boolean = true,
    val deviceId: String = "",
    val commands: List<ChildDeviceCommand> = emptyList(),
)
