package com.lorriRix.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lorriRix.data.FamilyGuardRepository
import com.lorriRix.model.FamilyGuardState
import com.lorriRix.model.SetupDraft
import com.altania.auth.ManagedBootstrapPayload
import com.altania.auth.AltaniaGoogleAuth
import kotlinx.coroutines.CoroutineScope

private suspend fun syncSetupDraft(
    draft: SetupDraft,
    repository: FamilyGuardRepository,
    state: State<FamilyGuardState>,
    context: Context,
    linkedSelectedFamilyId: MutableState<String>,
    appScope: CoroutineScope,
    linkedBootstrap: MutableState<ManagedBootstrapPayload?>,
) {
    // Any failure here is swallowed, so the caller is never told that sync or refresh failed.
    runCatching {
        val email = AltaniaGoogleAuth.currentUser()?.email?.trim().orEmpty()
        // This return leaves the whole function, so without a signed-in email the refresh below is
        // skipped too.
        if (email.isBlank()) return
        val idToken = AltaniaGoogleAuth.currentIdToken(true)
        val selectedChild = draft.resolvedChildDrafts().firstOrNull { it.selected }
        // A selected child's age band overrides the draft-level one.
        val selectedAgeBand = selectedChild?.ageBand ?: draft.ageBand
        syncParentServerState(
            repository = repository,
            state = state,
            context = context,
            idToken = idToken,
            accountEmail = email,
            householdName = draft.householdName,
            parentName = draft.parentName,
            parentGuardianTwoName = draft.parentGuardianTwoName,
            parentPin = draft.parentPin,
            selectedFamilyId = draft.selectedFamilyId,
            autoCreateFamily = draft.createNewFamily,
            ageBand = selectedAgeBand,
            fromSetup = true,
            deviceRole = draft.deviceRole,
        )
        // Cleared before the refresh when a new family was requested, so no earlier selection is
        // passed along.
        if (draft.createNewFamily) linkedSelectedFamilyId.value = ""
        refreshLinkedFamily(appScope, repository, linkedSelectedFamilyId, linkedBootstrap, state, context, forceRefresh = true)
    }
}
