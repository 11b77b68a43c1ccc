/*
 * Fetches the managed bootstrap payload for the signed-in Google account, first trying to register
 * the device when its role is the parent dashboard.
 */
package com.lorriRix.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lorriRix.model.DeviceRole
import com.altania.auth.ManagedBootstrapPayload
import com.altania.auth.AltaniaFamilyBootstrapClient
import com.altania.auth.AltaniaGoogleAuth

internal suspend fun fetchManagedBootstrapPayload(
    deviceRole: MutableState<DeviceRole>,
    context: Context
): ManagedBootstrapPayload {
    // Forcing a refresh gives the registration and the fetch below one current token.
    val idToken = AltaniaGoogleAuth.currentIdToken(forceRefresh = true)
    if (deviceRole.value == DeviceRole.PARENT_DASHBOARD) {
        // Registration failures are ignored; the bootstrap is fetched either way.
        runCatching {
            registerParentDeviceForCurrentGoogleUser(
                context = context,
                deviceRole = deviceRole,
                idToken = idToken,
                deriveBootstrapWhenMissing = true
            )
        }
    }
    // Unlike the registration, any exception from this fetch is not caught and reaches the caller.
    return AltaniaFamilyBootstrapClient.fetchBootstrap(idToken)
}
