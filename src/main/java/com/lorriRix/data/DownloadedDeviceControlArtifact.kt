package com.lorriRix.data

/**
 * ByteArray fields make equals and hashCode compare array identity, not contents.
 */
internal data class DownloadedDeviceControlArtifact(
    val bytes: ByteArray,
    val mimeType: String = "",
    val fileName: String = "",
)
