/*
 * Binds a repository, a Compose state and a Context into a suspending two-string function that
 * forwards each call to syncParentServerState.
 */
package com.lorriRix.ui

import android.content.Context
import androidx.compose.runtime.State
import com.lorriRix.data.FamilyGuardRepository
import com.lorriRix.model.FamilyGuardState

private class AltaniaAppSyncParentServerState24(
    private val repository: FamilyGuardRepository,
    private val state: State<FamilyGuardState>,
    private val context: Context
) : suspend (String, String) -> Unit {
    /**
     * This can only run inside a coroutine; the ID token comes first and the account email second,
     * matching syncParentServerState's order.
     */
    override suspend operator fun invoke(idToken: String, accountEmail: String) {
        syncParentServerState(repository, state, context, idToken, accountEmail)
    }
}
