/*
 * Holds a QR code string, a message, a readiness flag and a mode, all with default values.
 */
package com.altania.auth

data class ManagedProvisioningQrPayload(
    val device: ManagedBootstrapDevice? = null,
    val qrCode: String = "",
    val message: String = "",
    val ready: Boolean = false,
    val mode: String = "",
)
