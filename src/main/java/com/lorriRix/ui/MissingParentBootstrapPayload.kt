/*
 * Fetches the managed bootstrap payload by passing the given ID token straight to the bootstrap
 * client.
 */
package com.lorriRix.ui

import com.altania.auth.ManagedBootstrapPayload
import com.altania.auth.AltaniaFamilyBootstrapClient

internal suspend fun missingParentBootstrapPayload(idToken: String): ManagedBootstrapPayload {
    return AltaniaFamilyBootstrapClient.fetchBootstrap(
        idToken = idToken,
    )
}
