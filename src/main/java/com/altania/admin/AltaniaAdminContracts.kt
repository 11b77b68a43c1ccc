/*
 * Builds setup text for making the app device owner: a QR provisioning JSON and adb commands to
 * set and list owners. Every device-admin reference comes from AltaniaAdmin.deviceAdminComponent.
 * The download URL and checksum go into the JSON verbatim, so they must already be valid JSON
 * string content.
 */
package com.altania.admin

object AltaniaAdminContracts {
    fun buildQrProvisioningPayload(
        downloadUrl: String,
        signatureChecksum: String
    ): String {
        return """
            {
              "android.app.extra.PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME": "${AltaniaAdmin.deviceAdminComponent}",
              "android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION": "$downloadUrl",
              "android.app.extra.PROVISIONING_DEVICE_ADMIN_SIGNATURE_CHECKSUM": "$signatureChecksum",
              "android.app.extra.PROVISIONING_LEAVE_ALL_SYSTEM_APPS_ENABLED": true,
              "android.app.extra.PROVISIONING_SKIP_ENCRYPTION": false
            }
        """.trimIndent()
    }

    fun adbSetDeviceOwnerCommand(): String = "adb shell dpm set-device-owner ${AltaniaAdmin.deviceAdminComponent}"

    fun adbVerifyDeviceOwnerCommand(): String = "adb shell dpm list-owners"
}
