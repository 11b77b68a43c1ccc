/*
 * Clears a family's pending parent invite in the repository. If a Google account email is known,
 * it then starts a parent server sync for that family in the background. The sync is launched on
 * appScope and not awaited, so invoke returns once the local clear has finished.
 */
package com.lorriRix.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lorriRix.data.FamilyGuardRepository
import com.lorriRix.model.FamilyGuardState
import com.altania.auth.ManagedBootstrapPayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ClearPendingInviteAction(
  private val repository: FamilyGuardRepository,
  private val appScope: CoroutineScope,
  private val state: State<FamilyGuardState>,
  private val context: Context,
  private val linkedSelectedFamilyId: MutableState<String>,
  private val linkedBootstrap: MutableState<ManagedBootstrapPayload?>,
) {
  suspend operator fun invoke(familyId: String, householdName: String) {
    repository.clearPendingParentInvite(familyId, householdName)
    // The email is read from the Compose state after the clear, and trimmed so that a
    // whitespace-only email counts as blank and skips the server sync.
    val accountEmail = state.value.googleControl.accountEmail.trim()
    if (accountEmail.isNotBlank()) {
      // Because this is launched rather than awaited, the caller never sees the sync's outcome or
      // any exception it throws.
      appScope.launch {
        ParentServerSyncAction(
          signedInEmail = accountEmail,
          householdName = householdName,
          familyId = familyId,
          state = state,
          repository = repository,
          context = context,
          appScope = appScope,
          linkedSelectedFamilyId = linkedSelectedFamilyId,
          linkedBootstrap = linkedBootstrap,
        )()
      }
    }
  }
}
