/*
 * Saves a new parent for a family through the caller's callback. Only if that save succeeds does
 * it ask the family backend to email the invite and show the backend's reply as a short toast. A
 * failed save leaves the dialog open and shows the error message in a long toast, or a fallback
 * text when the message is missing or blank.
 */
package com.lorriRix.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.altania.auth.AltaniaFamilyBootstrapClient
import com.altania.auth.AltaniaGoogleAuth

internal suspend fun inviteAnotherParent(
    onInviteAnotherParent: suspend (
        accountId: String,
        householdName: String,
        parentName: String,
        parentEmail: String,
    ) -> Unit,
    inviteTargetFamily: ParentOverviewFamilyCardModel,
    parentName: String,
    parentEmail: String,
    context: Context,
    showInviteParentDialog: MutableState<Boolean>,
    inviteTargetFamilyId: MutableState<String>
) {
    // Only the save call is wrapped. An exception from the email send inside onSuccess reaches the
    // caller and skips the toast and the dialog reset.
    runCatching {
        onInviteAnotherParent(
            inviteTargetFamily.id,
            inviteTargetFamily.householdName,
            parentName,
            parentEmail,
        )
    }.onSuccess {
        // Uses the same family id and household name that were just passed to the save, so the
        // email refers to the family the parent was added to.
        val inviteMessage = sendParentInviteEmail(
            context = context,
            accountId = inviteTargetFamily.id,
            householdName = inviteTargetFamily.householdName,
            parentName = parentName,
            recipientEmail = parentEmail,
        )
        Toast.makeText(
            context,
            inviteMessage,
            Toast.LENGTH_SHORT,
        ).show()
        // Dialog state is reset only after both the save and the email send have returned.
        showInviteParentDialog.value = false
        inviteTargetFamilyId.value = ""
    }.onFailure { throwable ->
        Toast.makeText(
            context,
            throwable.message?.takeIf(String::isNotBlank) ?: "Altania could not save that parent yet.",
            Toast.LENGTH_LONG,
        ).show()
    }
}

/**
 * Asks the family backend to email the invite to another parent of the family; returns the backend's message.
 */
internal suspend fun sendParentInviteEmail(
    context: Context,
    accountId: String,
    householdName: String,
    parentName: String,
    recipientEmail: String,
): String = AltaniaFamilyBootstrapClient.sendParentInviteEmail(
    idToken = AltaniaGoogleAuth.currentIdToken(forceRefresh = true),
    familyId = accountId,
    householdName = householdName,
    parentName = parentName,
    parentEmail = recipientEmail,
)
