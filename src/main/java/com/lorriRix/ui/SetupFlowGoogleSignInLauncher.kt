/*
 * Finishes a Google sign-in during setup and loads the managed bootstrap data for the signed-in
 * account. The bootstrap fetch runs inside repository.withPendingGoogleControl with the account
 * email. Its payload then fills the bootstrap state, the selected family and the related flags.
 * Any exception becomes an error message, and the loading flag is cleared afterward whether or not
 * it worked.
 */
package com.lorriRix.ui

import android.content.Context
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.lorriRix.data.FamilyGuardRepository
import com.lorriRix.model.DeviceRole
import com.altania.auth.ManagedBootstrapPayload
import com.altania.auth.AltaniaGoogleAuth
import kotlinx.coroutines.CoroutineScope

internal class SetupFlowGoogleSignInLauncher(
    private val context: Context,
    private val result: ActivityResult,
    private val repository: FamilyGuardRepository,
    private val parentDashboardFlow: Boolean,
    private val deviceRoleState: MutableState<DeviceRole>,
    private val managedBootstrapState: MutableState<ManagedBootstrapPayload?>,
    private val selectedManagedFamilyIdState: MutableState<String>,
    private val parentDashboardCreatingNewAccountState: MutableState<Boolean>,
    private val appliedManagedFamilyIdState: MutableState<String>,
    private val managedBootstrapErrorState: MutableState<String>,
    private val managedBootstrapLoadingState: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val account = AltaniaGoogleAuth.completeSignInFromIntent(
                context = context,
                data = result.data,
                resultCode = result.resultCode,
            )
            // A throw here or in the fetch skips every state write below, so a failed attempt
            // leaves the previous bootstrap and selection in place.
            val payload = repository.withPendingGoogleControl(
                account.email,
                true,
            ) {
                fetchManagedBootstrapPayload(
                    deviceRole = deviceRoleState,
                    context = context,
                )
            }
            managedBootstrapState.value = payload
            // Prefer the active family, otherwise fall back to the first one.
            selectedManagedFamilyIdState.value =
                payload.families.firstOrNull { it.id == payload.activeFamilyId }?.id
                    ?: payload.families.firstOrNull()?.id.orEmpty()
            if (parentDashboardFlow) {
                parentDashboardCreatingNewAccountState.value = false
            }
            // This is cleared after each successful sign-in, whether or not the selection changed.
            appliedManagedFamilyIdState.value = ""
        } catch (error: Exception) {
            managedBootstrapErrorState.value =
                error.message?.takeIf { it.isNotBlank() } ?: "Google sign-in did not finish cleanly. Try again."
        } finally {
            managedBootstrapLoadingState.value = false
        }
    }
}
