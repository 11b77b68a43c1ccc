package com.lorriRix.ui

import com.altania.auth.AltaniaFamilyBootstrapClient
import com.altania.auth.AltaniaGoogleAuth
import com.altania.auth.AltaniaRealtimeDeviceRegistry
import com.lorriRix.AltaniaApplication
import com.lorriRix.model.DeviceRole
import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Suspends until the ID token is read and the device is registered.
 */
private suspend fun registerParentDevice(context: android.content.Context) {
    val idToken = AltaniaGoogleAuth.currentIdToken(false)
    AltaniaFamilyBootstrapClient.registerParentDevice(context, idToken)
}

/**
 * Registers this phone as the signed-in parent's dashboard device with the family backend. With
 * deriveBootstrapWhenMissing, the realtime registry also gets the parent, household and default-family
 * shell from this device's state, for an account that has no family there yet. The caller has checked that
 * deviceRole is the parent dashboard.
 */
internal suspend fun registerParentDeviceForCurrentGoogleUser(
    context: Context,
    deviceRole: MutableState<DeviceRole>,
    idToken: String,
    deriveBootstrapWhenMissing: Boolean,
) {
    AltaniaFamilyBootstrapClient.registerParentDevice(context, idToken)
    if (deriveBootstrapWhenMissing) {
        val state = (context.applicationContext as AltaniaApplication).repository.state.value
        AltaniaRealtimeDeviceRegistry.registerCurrentParentDevice(
            context = context,
            householdName = state.householdName,
            parentName = state.parentName,
            parentGuardianTwoName = state.parentGuardianTwoName,
            parentPin = state.parentPin,
        )
    }
}
