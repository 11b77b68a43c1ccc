/*
 * Describes one command's outcome: its id, type, status, message, creation time and optional
 * details.
 */
package com.lorriRix.devicecontrol

data class ChildDeviceCommandResult(
    val id: String,
    val type: String,
    val status: String,
    val message: String,
    val createdAtMs: Long,
    val details: Map<String, Any?> = emptyMap(),
)
