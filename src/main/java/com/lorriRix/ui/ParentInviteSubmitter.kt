/*
 * Records a co-parent invite and, when a Google account is signed in, pushes it to the server. The
 * invite is always saved locally first, so it survives even without an account. A server sync then
 * carries the invite details, and the linked family is refreshed afterwards.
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

internal class ParentInviteSubmitter(
    private val repository: FamilyGuardRepository,
    private val state: State<FamilyGuardState>,
    private val context: Context,
    private val appScope: CoroutineScope,
    private val selectedFamilyId: MutableState<String>,
    private val linkedBootstrap: MutableState<ManagedBootstrapPayload?>,
) : suspend (String, String, String, String) -> Unit {
    override suspend fun invoke(
        familyId: String,
        householdName: String,
        parentName: String,
        email: String,
    ) {
        // Trimming and lowercasing the email keeps one address from being stored in several forms.
        // The same normalized value goes to both local storage and the server.
        val normalizedEmail = email.trim().lowercase()
        repository.savePendingParentInvite(
            familyId = familyId,
            householdName = householdName,
            parentName = parentName,
            email = normalizedEmail,
        )
        val accountEmail = state.value.googleControl.accountEmail.trim()
        // Without a signed-in account the invite stays pending locally.
        if (accountEmail.isBlank()) return

        val token = AltaniaGoogleAuth.currentIdToken(forceRefresh = true)
        // The parentName argument is sent as the inviter, while the stored parent name is kept as
        // the household's parent name. The second guardian is sent blank, backup restore is off,
        // and the invite time is the current epoch milliseconds.
        syncParentServerState(
            state = state,
            repository = repository,
            context = context,
            idToken = token,
            accountEmail = accountEmail,
            householdName = householdName,
            parentName = state.value.parentName,
            parentGuardianTwoName = "",
            parentPin = state.value.parentPin,
            inviterName = parentName,
            selectedFamilyId = familyId,
            inviteEmail = normalizedEmail,
            inviteCreatedAt = System.currentTimeMillis(),
            restoreEncryptedBackup = false,
        )
        // This runs only after the server sync has finished, so the refresh sees the new invite.
        refreshLinkedFamily(appScope, repository, selectedFamilyId, linkedBootstrap, state, context, true)
    }
}
