/*
 * Describes an artifact by id, content type and file name, all defaulting to empty.
 */
package com.lorriRix.data

data class DeviceControlArtifactResponse(
    val id: String = "",
    val contentType: String = "",
    val fileName: String = "",
)
