/*
 * Creates a new parent family on the server for the signed-in Google account, then decides which
 * family the returned bootstrap payload marks as active. The chosen id and the payload are written
 * into the shared Compose state holders and passed to the repository, so observers of those states
 * see the new selection. A Google email must come from the repository state or the current auth
 * user; otherwise check throws IllegalStateException before any network call is made.
 */
package com.lorriRix.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lorriRix.data.FamilyGuardRepository
import com.lorriRix.model.AgeBand
import com.lorriRix.model.FamilyGuardState
import com.altania.auth.ManagedBootstrapPayload
import com.altania.auth.AltaniaFamilyBootstrapClient
import com.altania.auth.AltaniaGoogleAuth

internal suspend fun createAnotherParentFamily(
    repository: FamilyGuardRepository,
    linkedSelectedFamilyId: MutableState<String>,
    linkedBootstrap: MutableState<ManagedBootstrapPayload?>,
    state: State<FamilyGuardState>,
    householdName: String,
    parentName: String,
    parentGuardianTwoName: String,
    parentPin: String,
) {
    // The email stored in repository state wins, and the live auth user's email is used only when
    // the stored one is blank after trimming.
    val email = repository.state.value.googleControl.accountEmail.trim().ifBlank {
        AltaniaGoogleAuth.currentUser()?.email?.trim().orEmpty()
    }
    check(email.isNotBlank()) { "Google sign-in is required before creating another family." }
    val selectedId = linkedSelectedFamilyId.value
        .ifBlank { linkedBootstrap.value?.activeFamilyId.orEmpty() }
    val idToken = AltaniaGoogleAuth.currentIdToken(true)
    val activeChild = state.value.activeChild
    // The age band falls back from the active child to the first profile and then to KIDS, so the
    // server always receives a band, even when there are no children.
    val ageBand = activeChild?.ageBand
        ?: state.value.childProfiles.firstOrNull()?.ageBand
        ?: AgeBand.KIDS
    val payload = AltaniaFamilyBootstrapClient.createParentFamily(
        idToken = idToken,
        householdName = householdName,
        parentName = parentName,
        parentGuardianTwoName = parentGuardianTwoName,
        parentPin = parentPin,
        lastAgeBand = ageBand,
    )
    // Prefer the previously selected family, then the server's active one, then the default, then any.
    val selectedFamily = payload.families.firstOrNull { it.id == selectedId }
        ?: payload.families.firstOrNull { it.id == payload.activeFamilyId }
        ?: payload.families.firstOrNull { it.isDefault }
        ?: payload.families.firstOrNull()
    val selectedIdUpdate = selectedFamily?.id.orEmpty()
    // The active id is rewritten only when a family was found and differs: if selectedId "b" is in
    // the list while the server says "a", the copy carries "b". An empty family list leaves the
    // payload unchanged.
    val normalizedPayload = if (selectedIdUpdate.isNotBlank() && payload.activeFamilyId != selectedIdUpdate) {
        payload.copy(activeFamilyId = selectedIdUpdate)
    } else {
        payload
    }
    // With no families in the payload, the selected id falls back to the payload's own active id.
    linkedSelectedFamilyId.value = selectedIdUpdate.ifBlank { normalizedPayload.activeFamilyId }
    linkedBootstrap.value = normalizedPayload
    repository.syncManagedBootstrap(normalizedPayload)
}
