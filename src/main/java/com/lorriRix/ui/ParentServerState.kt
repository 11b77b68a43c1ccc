package com.lorriRix.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.altania.auth.AltaniaFamilyBootstrapClient
import com.altania.auth.AltaniaGoogleAuth
import com.altania.auth.ManagedBootstrapPayload
import com.lorriRix.data.FamilyGuardRepository
import com.lorriRix.model.AgeBand
import com.lorriRix.model.DeviceRole
import com.lorriRix.model.FamilyGuardState
import com.lorriRix.model.SetupChildDraft
import com.lorriRix.model.resolveFamilyScopedKey
import com.lorriRix.model.toSetupChildDraft
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Pushes one family of the signed-in parent to the family backend (AltaniaFamilyBootstrapClient.syncHousehold):
 * a new family with autoCreateFamily, else selectedFamilyId (blank: the active family). A blank name or PIN, and
 * children left out, are the state's own (for another family: its stored children). The family's pending invite
 * goes along (inviteEmail, else the one saved here); without one, the backend's invite is cleared. On success the
 * account is no longer pending. The other flags tell where the call comes from; the request is the same for all.
 */
internal suspend fun syncParentServerState(
    repository: FamilyGuardRepository,
    state: State<FamilyGuardState>,
    context: Context,
    idToken: String,
    accountEmail: String,
    householdName: String = "",
    parentName: String = "",
    parentGuardianTwoName: String = "",
    parentPin: String = "",
    childProfiles: List<SetupChildDraft>? = null,
    selectedFamilyId: String = "",
    ageBand: AgeBand? = null,
    onboardingComplete: Boolean = state.value.onboardingComplete,
    deviceRole: DeviceRole = state.value.deviceRole,
    completeSetup: Boolean = false,
    linkChildDevice: Boolean = false,
    syncParentPin: Boolean = true,
    autoCreateFamily: Boolean = false,
    fromSetup: Boolean = false,
    inviterName: String = "",
    inviteEmail: String = "",
    inviteCreatedAt: Long = 0L,
    restoreEncryptedBackup: Boolean = false,
) {
    val current = state.value
    val familyId = selectedFamilyId.trim().ifBlank { current.activeFamilyId }.ifBlank { "default" }
    val household = householdName.trim().ifBlank { current.householdName }
    val familyKey = resolveFamilyScopedKey(familyId, household)
    val children = childProfiles
        ?: current.storedChildProfilesByFamilyId[familyKey]?.map { it.toSetupChildDraft() }
        ?: current.childProfiles.map { it.toSetupChildDraft() }
    val savedInvite = current.pendingParentInvitesByFamilyId[familyKey]
    val invitedEmail = inviteEmail.trim().ifBlank { savedInvite?.email.orEmpty() }
    AltaniaFamilyBootstrapClient.syncHousehold(
        idToken = idToken,
        householdName = household,
        parentName = parentName.trim().ifBlank { current.parentName },
        parentGuardianTwoName = parentGuardianTwoName.trim().ifBlank { current.parentGuardianTwoName },
        parentPin = parentPin.trim().ifBlank { current.parentPin },
        lastAgeBand = ageBand ?: current.activeChild?.ageBand ?: AgeBand.KIDS,
        children = children,
        familyId = familyId,
        createNewFamily = autoCreateFamily,
        secondaryParentInviteName = inviterName.trim().ifBlank { savedInvite?.parentName.orEmpty() }.takeIf { invitedEmail.isNotBlank() },
        secondaryParentInviteEmail = invitedEmail.ifBlank { null },
        secondaryParentInvitedAtMillis = (inviteCreatedAt.takeIf { it > 0L } ?: savedInvite?.invitedAtMillis)?.takeIf { invitedEmail.isNotBlank() },
        clearSecondaryParentInvite = invitedEmail.isBlank(),
    )
    repository.setGoogleControlPending(accountEmail, pending = false)
}

/**
 * Loads the parent's families from the backend in appScope and makes the selected one (linkedSelectedFamilyId,
 * else the backend's active family) the active family, here and on the backend. Without forceRefresh, a family
 * list already loaded is kept. A failed refresh leaves everything as it was.
 */
internal fun refreshLinkedFamily(
    appScope: CoroutineScope,
    repository: FamilyGuardRepository,
    linkedSelectedFamilyId: MutableState<String>,
    linkedBootstrap: MutableState<ManagedBootstrapPayload?>,
    state: State<FamilyGuardState>,
    context: Context,
    forceRefresh: Boolean,
): Job = appScope.launch {
    if (!forceRefresh && linkedBootstrap.value != null) return@launch
    runCatching {
        val idToken = AltaniaGoogleAuth.currentIdToken(forceRefresh = true)
        var payload = repository.bootstrapPayload(idToken)
        val selectedId = linkedSelectedFamilyId.value.takeIf { id -> payload.families.any { it.id == id } }
        if (selectedId != null && selectedId != payload.activeFamilyId) {
            payload = AltaniaFamilyBootstrapClient.activateFamily(idToken, selectedId)
        }
        linkedBootstrap.value = payload
        linkedSelectedFamilyId.value = payload.activeFamilyId
        repository.syncManagedBootstrap(payload)
    }
}
