/*
 * Asks the server for a code that links a child device to a family. When a parent email is known,
 * it first pushes the parent's current household, parents, PIN and child profiles. Both calls
 * share one freshly forced ID token. Nothing here catches their exceptions, so any failure reaches
 * the caller. The family id falls back the same way in both calls: "" with a linked selection of
 * "fam1" gives "fam1", and both blank give "default".
 */
package com.lorriRix.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lorriRix.data.FamilyGuardRepository
import com.lorriRix.model.AgeBand
import com.lorriRix.model.FamilyGuardState
import com.lorriRix.model.toSetupChildDraft
import com.altania.auth.ChildLinkCodePayload
import com.altania.auth.AltaniaFamilyBootstrapClient
import com.altania.auth.AltaniaGoogleAuth

internal suspend fun createChildDeviceLinkCode(
    repository: FamilyGuardRepository,
    linkedSelectedFamilyId: MutableState<String>,
    state: State<FamilyGuardState>,
    context: Context,
    familyId: String,
    childName: String,
    dateOfBirthIso: String,
    ageBand: AgeBand
): ChildLinkCodePayload {
    // One forced-refresh token serves both the sync and the link-code request.
    val idToken = AltaniaGoogleAuth.currentIdToken(forceRefresh = true)
    // Blank stored email falls back to the signed-in user's email, or empty when nobody is signed
    // in.
    val parentEmail = repository.state.value.googleControl.accountEmail.trim().ifBlank {
        // Reached only when the stored email trims to empty.
        AltaniaGoogleAuth
            .currentUser()
            ?.email
            ?.trim()
            .orEmpty()
    }
    // Without an email the sync is skipped, yet a link code is still requested.
    if (parentEmail.isNotBlank()) {
        // Every field comes from repository.state.value, read at call time. The state argument is
        // only handed through, and completeSetup stays false.
        syncParentServerState(
            repository = repository,
            state = state,
            context = context,
            idToken = idToken,
            accountEmail = parentEmail,
            householdName = repository.state.value.householdName,
            parentName = repository.state.value.parentName,
            parentGuardianTwoName = repository.state.value.parentGuardianTwoName,
            parentPin = repository.state.value.parentPin,
            childProfiles = repository.state.value.childProfiles.map { it.toSetupChildDraft() },
            selectedFamilyId = familyId.ifBlank { linkedSelectedFamilyId.value.ifBlank { "default" } },
            ageBand = ageBand,
            onboardingComplete = repository.state.value.onboardingComplete,
            deviceRole = repository.state.value.deviceRole,
            completeSetup = false
        )
    }
    // Same family fallback as the sync: given id, else linked selection, else "default".
    return AltaniaFamilyBootstrapClient.createDeviceLinkCode(
        idToken = idToken,
        familyId = familyId.ifBlank { linkedSelectedFamilyId.value.ifBlank { "default" } }
    )
}
