/*
 * Renames one family's guardians. It selects that family, makes it active in the linked bootstrap
 * payload, stores the names through the repository, and then, only for a signed-in Google account,
 * pushes the state to the server and refreshes the linked family. The local steps run for every
 * call; the server steps run only when the email is non-blank.
 */
package com.lorriRix.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lorriRix.data.FamilyGuardRepository
import com.lorriRix.model.AgeBand
import com.lorriRix.model.FamilyGuardState
import com.altania.auth.ManagedBootstrapPayload
import com.altania.auth.AltaniaGoogleAuth
import kotlinx.coroutines.CoroutineScope

internal class FamilyNamesUpdateAction(
  private val repository: FamilyGuardRepository,
  private val linkedSelectedFamilyId: MutableState<String>,
  private val linkedBootstrap: MutableState<ManagedBootstrapPayload?>,
  private val state: State<FamilyGuardState>,
  private val context: Context,
  private val appScope: CoroutineScope,
) {
  suspend operator fun invoke(familyId: String, firstGuardianName: String, secondGuardianName: String) {
    linkedSelectedFamilyId.value = familyId
    // The household name comes from the payload's family with this id. If there is no payload, no
    // matching family or a blank name, it falls back to state.householdName.
    val householdName = linkedBootstrap.value?.families?.firstOrNull { it.id == familyId }?.householdName.orEmpty()
      .ifBlank { state.value.householdName }
    // This is skipped when no payload is linked. Otherwise the updated copy is stored locally and
    // synced before the names are written.
    linkedBootstrap.value?.let { payload ->
      val updated = payload.copy(activeFamilyId = familyId)
      linkedBootstrap.value = updated
      repository.syncManagedBootstrap(updated)
    }
    repository.updateParentNames(firstGuardianName, secondGuardianName, familyId, householdName)
    // The email is read from repository.state rather than the passed-in state.
    val accountEmail = repository.state.value.googleControl.accountEmail.trim()
    if (accountEmail.isBlank()) return

    val idToken = AltaniaGoogleAuth.currentIdToken(forceRefresh = true)
    // The age band is taken from the active child, otherwise from the first child profile,
    // otherwise KIDS. linkChildDevice is false here.
    syncParentServerState(
      repository = repository,
      state = state,
      context = context,
      idToken = idToken,
      accountEmail = accountEmail,
      householdName = householdName,
      parentName = firstGuardianName,
      parentGuardianTwoName = secondGuardianName,
      parentPin = repository.state.value.parentPin,
      selectedFamilyId = familyId,
      linkChildDevice = false,
      ageBand = state.value.activeChild?.ageBand ?: state.value.childProfiles.firstOrNull()?.ageBand ?: AgeBand.KIDS,
      onboardingComplete = state.value.onboardingComplete,
      deviceRole = state.value.deviceRole,
    )
    refreshLinkedFamily(
      appScope = appScope,
      repository = repository,
      linkedSelectedFamilyId = linkedSelectedFamilyId,
      linkedBootstrap = linkedBootstrap,
      state = state,
      context = context,
      true,
    )
  }
}
