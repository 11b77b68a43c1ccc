/*
 * Trims the device ID and rejects a blank one with an IllegalArgumentException before any network
 * call. It then POSTs an empty JSON object to that device's deactivate path through the shared
 * authenticated helper and parses the returned bootstrap payload.
 */
package com.altania.auth

internal suspend fun deactivateChildDeviceRemote(
    deviceId: String,
    idToken: String,
): ManagedBootstrapPayload {
    val normalizedDeviceId = deviceId.trim()
    require(normalizedDeviceId.isNotBlank()) { "Choose a linked device before deactivating it." }
    return AltaniaFamilyBootstrapClient.parseBootstrapResponse(
        AltaniaFamilyBootstrapClient.authenticatedJsonRequest(
            path = "/devices/$normalizedDeviceId/deactivate",
            method = "POST",
            idToken = idToken,
            requestBody = "{}",
            fallbackError = "Altania could not deactivate that device yet.",
        ),
    )
}
