package com.lorriRix.ui

import com.altania.auth.AltaniaFamilyBootstrapClient
import com.altania.auth.AltaniaGoogleAuth

/**
 * Suspends until the ID token is read and the device is registered.
 */
private suspend fun registerParentDevice(context: android.content.Context) {
    val idToken = AltaniaGoogleAuth.currentIdToken(false)
    AltaniaFamilyBootstrapClient.registerParentDevice(context, idToken)
}
