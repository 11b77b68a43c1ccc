package com.lorriRix.ui

import androidx.compose.runtime.MutableState
import com.lorriRix.data.FamilyGuardRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Only builds a handler; recovery starts each time the returned lambda is invoked, always with
 * these same state holders.
 */
private fun recoverMissingParentLinkAction(
    appScope: CoroutineScope,
    missingParentRecoveryBusy: MutableState<Boolean>,
    missingParentSignInBusy: MutableState<Boolean>,
    missingParentRecoveryAttempted: MutableState<Boolean>,
    missingParentRecoveryError: MutableState<String>,
    repository: FamilyGuardRepository,
): () -> Unit = {
    recoverMissingParentLink(
        appScope = appScope,
        missingParentRecoveryBusy = missingParentRecoveryBusy,
        missingParentSignInBusy = missingParentSignInBusy,
        missingParentRecoveryAttempted = missingParentRecoveryAttempted,
        missingParentRecoveryError = missingParentRecoveryError,
        repository = repository,
    )
}
