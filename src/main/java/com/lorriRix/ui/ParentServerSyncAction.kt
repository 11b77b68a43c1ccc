/*
 * Pushes the parent's names and PIN from the current state to the server for one account and
 * family, then refreshes the linked family. All inputs are fixed when the object is built. The
 * state is read only when invoke runs, so the values sent are those current at that moment.
 */
package com.lorriRix.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lorriRix.data.FamilyGuardRepository
import com.lorriRix.model.FamilyGuardState
import com.altania.auth.ManagedBootstrapPayload
import com.altania.auth.AltaniaGoogleAuth
import kotlinx.coroutines.CoroutineScope

internal class ParentServerSyncAction(
  private val signedInEmail: String,
  private val householdName: String,
  private val familyId: String,
  private val state: State<FamilyGuardState>,
  private val repository: FamilyGuardRepository,
  private val context: Context,
  private val appScope: CoroutineScope,
  private val linkedSelectedFamilyId: MutableState<String>,
  private val linkedBootstrap: MutableState<ManagedBootstrapPayload?>,
) {
  suspend operator fun invoke() {
    // A fresh ID token is forced before each sync.
    val idToken = AltaniaGoogleAuth.currentIdToken(forceRefresh = true)
    // Unlike FamilyNamesUpdateAction, this call takes both names and the PIN from state and sets
    // syncParentPin to true.
    syncParentServerState(
      repository = repository,
      state = state,
      context = context,
      idToken = idToken,
      accountEmail = signedInEmail,
      householdName = householdName,
      parentName = state.value.parentName,
      parentGuardianTwoName = state.value.parentGuardianTwoName,
      parentPin = state.value.parentPin,
      selectedFamilyId = familyId,
      syncParentPin = true,
    )

    // This runs only after syncParentServerState returns.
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
