/*
 * Pushes a new set of child assignments for one device to the family bootstrap service, then
 * copies the server's reply into shared Compose state and the repository. Local state changes only
 * after the call returns, so a failed token fetch or request leaves everything as it was.
 */
package com.lorriRix.ui

import androidx.compose.runtime.MutableState
import com.lorriRix.data.FamilyGuardRepository
import com.lorriRix.model.SetupChildDraft
import com.altania.auth.ManagedBootstrapPayload
import com.altania.auth.AltaniaFamilyBootstrapClient
import com.altania.auth.AltaniaGoogleAuth

/**
 * Function object, so it can be passed wherever a suspend callback taking family, household,
 * device, email and drafts is expected.
 */
internal class ChildAssignmentsUpdater(
    private val repository: FamilyGuardRepository,
    private val selectedFamilyId: MutableState<String>,
    private val linkedBootstrap: MutableState<ManagedBootstrapPayload?>,
) : suspend (String, String, String, String, List<SetupChildDraft>) -> Unit {
    override suspend fun invoke(
        familyId: String,
        householdName: String,
        deviceId: String,
        email: String,
        drafts: List<SetupChildDraft>,
    ) {
        val token = AltaniaGoogleAuth.currentIdToken(forceRefresh = true)
        // A blank familyId falls back to the selected family, then to "default". If both are
        // blank, "default" is sent. The device label comes from the current bootstrap's matching
        // device, or is empty when there is none.
        val payload = AltaniaFamilyBootstrapClient.updateChildDeviceAssignments(
            idToken = token,
            deviceId = deviceId,
            familyId = familyId.ifBlank { selectedFamilyId.value.ifBlank { "default" } },
            householdName = householdName.ifBlank { repository.state.value.householdName },
            parentName = repository.state.value.parentName,
            parentGuardianTwoName = repository.state.value.parentGuardianTwoName,
            parentPin = repository.state.value.parentPin,
            deviceLabel = linkedBootstrap.value?.devices?.firstOrNull { it.id == deviceId }?.deviceLabel.orEmpty(),
            assignedChildren = drafts,
        )
        linkedBootstrap.value = payload
        // The server's activeFamilyId wins. When it is blank, the same fallback chain used for the
        // request applies.
        selectedFamilyId.value = payload.activeFamilyId.ifBlank { familyId.ifBlank { selectedFamilyId.value.ifBlank { "default" } } }
        repository.syncManagedBootstrap(payload)
    }
}
