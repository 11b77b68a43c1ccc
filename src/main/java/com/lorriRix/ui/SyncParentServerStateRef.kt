/*
 * Wraps the shared server sync as a two-argument suspend function of ID token and account email,
 * with the repository, state and context bound at construction.
 */
package com.lorriRix.ui

import android.content.Context
import androidx.compose.runtime.State
import com.lorriRix.data.FamilyGuardRepository
import com.lorriRix.model.FamilyGuardState

internal class SyncParentServerStateRef(
    private val repository: FamilyGuardRepository,
    private val state: State<FamilyGuardState>,
    private val context: Context,
) : suspend (String, String) -> Unit {
    /**
     * Only the token and email are passed, so all other sync arguments take their declared
     * defaults.
     */
    override suspend fun invoke(idToken: String, accountEmail: String) {
        syncParentServerState(
            state = state,
            repository = repository,
            context = context,
            idToken = idToken,
            accountEmail = accountEmail,
        )
    }
}
