/*
 * Deactivates one child device on the server and replaces the linked bootstrap, selected family
 * and repository copy with the returned payload.
 */
package com.lorriRix.ui

import androidx.compose.runtime.MutableState
import com.lorriRix.data.FamilyGuardRepository
import com.altania.auth.ManagedBootstrapPayload
import com.altania.auth.AltaniaFamilyBootstrapClient
import com.altania.auth.AltaniaGoogleAuth

internal class ChildDeviceDeactivator(
    private val repository: FamilyGuardRepository,
    private val linkedBootstrap: MutableState<ManagedBootstrapPayload?>,
    private val selectedFamilyId: MutableState<String>,
) : suspend (String) -> Unit {
    override suspend fun invoke(deviceId: String) {
        val token = AltaniaGoogleAuth.currentIdToken(forceRefresh = true)
        val payload = AltaniaFamilyBootstrapClient.deactivateChildDevice(
            idToken = token,
            deviceId = deviceId,
        )
        linkedBootstrap.value = payload
        // A blank activeFamilyId keeps the current selection. If that is blank too, it becomes
        // "default".
        selectedFamilyId.value = payload.activeFamilyId.ifBlank { selectedFamilyId.value.ifBlank { "default" } }
        repository.syncManagedBootstrap(payload)
    }
}
