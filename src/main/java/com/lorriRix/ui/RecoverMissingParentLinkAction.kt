/*
 * Starts an attempt to relink a child tablet to its parent from local data, using a callback
 * object that forwards its six captured values. The restore runs in appScope. Four Compose states
 * report on it: a busy flag while it runs, an error text when the restore returns false, and an
 * attempted flag once it ends. Arguments pass by position, so the class fields must stay in the
 * callee's order.
 */
package com.lorriRix.ui

import androidx.compose.runtime.MutableState
import com.lorriRix.data.FamilyGuardRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Callback for `{ recoverMissingParentLink(appScope, recoveryBusy, signInBusy, recoveryAttempted, recoveryError, repository) }`.
 *
 * Constructor parameters hold the captured state.
 */
internal class RecoverMissingParentLinkAction(
    private val appScope: kotlinx.coroutines.CoroutineScope,
    private val recoveryBusy: androidx.compose.runtime.MutableState<Boolean>,
    private val signInBusy: androidx.compose.runtime.MutableState<Boolean>,
    private val recoveryAttempted: androidx.compose.runtime.MutableState<Boolean>,
    private val recoveryError: androidx.compose.runtime.MutableState<String>,
    private val repository: FamilyGuardRepository
) : () -> Unit {
    override fun invoke() {
        recoverMissingParentLink(appScope, recoveryBusy, signInBusy, recoveryAttempted, recoveryError, repository)
    }
}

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

/**
 * Tries to reconnect a child tablet to its parent from what the tablet holds. When that fails, the
 * error asks for the parent's Google sign-in, which the recovery card then offers.
 */
internal fun recoverMissingParentLink(
    appScope: CoroutineScope, missingParentRecoveryBusy: MutableState<Boolean>, missingParentSignInBusy: MutableState<Boolean>,
    missingParentRecoveryAttempted: MutableState<Boolean>, missingParentRecoveryError: MutableState<String>, repository: FamilyGuardRepository,
) {
    // A tap while recovery or parent sign-in is running does nothing, which keeps these flags from
    // starting overlapping jobs.
    if (missingParentRecoveryBusy.value || missingParentSignInBusy.value) return
    missingParentRecoveryBusy.value = true
    // Clears an earlier message, so a true restore result leaves no error shown.
    missingParentRecoveryError.value = ""
    appScope.launch {
        try {
            if (!repository.restoreManagedChildLinkIfNeeded()) {
                missingParentRecoveryError.value = "Sign in with the parent's Google account to reconnect this tablet."
            }
        } finally {
            // The finally block also runs when the restore throws, so the card is never left busy.
            // The attempted flag is set after success, failure or an exception.
            missingParentRecoveryAttempted.value = true
            missingParentRecoveryBusy.value = false
        }
    }
}
