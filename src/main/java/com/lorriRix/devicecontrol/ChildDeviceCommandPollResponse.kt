/*
 * Holds the polled commands and an optional delay in milliseconds; both have defaults.
 */
package com.lorriRix.devicecontrol

data class ChildDeviceCommandPollResponse(
    val commands: List<ChildDeviceCommand> = emptyList(),
    val pollAfterMs: Long? = null,
)
