/*
 * Named, typed byte payload; data-class equality compares the bytes array by reference, not
 * content.
 */
package com.lorriRix.model

data class ParentDeviceActionArtifact(
    val name: String = "",
    val mimeType: String = "",
    val bytes: ByteArray? = null
)
