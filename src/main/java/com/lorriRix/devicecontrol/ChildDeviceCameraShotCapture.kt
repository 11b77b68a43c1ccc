/*
 * Holds captured image bytes and metadata, or error details; every field defaults to empty or
 * zero.
 */
package com.lorriRix.devicecontrol

data class ChildDeviceCameraShotCapture(
    val imageBytes: ByteArray = ByteArray(0),
    val mimeType: String = "",
    val fileName: String = "",
    val capturedAtMs: Long = 0L,
    val cameraFacing: String = "",
    val errorCode: String = "",
    val errorMessage: String = ""
) {
    /**
     * Success depends only on non-empty bytes; the error fields are never checked.
     */
    val isSuccess: Boolean
        get() = imageBytes.isNotEmpty()
}
