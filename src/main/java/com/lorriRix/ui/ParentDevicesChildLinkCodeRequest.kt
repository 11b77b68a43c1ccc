/*
 * Creates a child link code in the background for the parent devices screen. requestChildLinkCode
 * drops the call while childLinkBusy is set, then launches on the caller's scope and writes busy,
 * error, payload and dialog state from that coroutine. The private helper forwards the child's
 * details to the supplied generator.
 */
package com.lorriRix.ui

import androidx.compose.runtime.MutableState
import com.lorriRix.model.AgeBand
import com.lorriRix.model.ChildProfile
import com.altania.auth.ChildLinkCodePayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A blank family id is sent as "default"; name, birth date and age band come straight from
 * activeChild.
 */
private suspend fun generateChildLinkCode(
    onGenerateChildLinkCode: suspend (String, String, String, AgeBand) -> ChildLinkCodePayload,
    selectedFamilyId: String,
    activeChild: ChildProfile,
): ChildLinkCodePayload =
    onGenerateChildLinkCode(
        selectedFamilyId.ifBlank { "default" },
        activeChild.name,
        activeChild.dateOfBirthIso,
        activeChild.ageBand,
    )

/**
 * Makes a 6-digit link code for the active child and opens the dialog that shows it; a failure leaves its message
 * in childLinkError.
 */
internal fun requestChildLinkCode(
    scope: CoroutineScope,
    childLinkBusy: MutableState<Boolean>,
    showChildLinkDialog: MutableState<Boolean>,
    childLinkError: MutableState<String?>,
    onGenerateChildLinkCode: suspend (String, String, String, AgeBand) -> ChildLinkCodePayload,
    selectedFamilyId: String,
    activeChild: ChildProfile,
    childLinkPayload: MutableState<ChildLinkCodePayload?>,
) {
    if (childLinkBusy.value) return
    scope.launch {
        childLinkBusy.value = true
        // Clears the last attempt's error before trying again.
        childLinkError.value = null
        try {
            childLinkPayload.value = generateChildLinkCode(onGenerateChildLinkCode, selectedFamilyId, activeChild)
            // The dialog opens only after the payload is stored, so it never shows an empty code.
            showChildLinkDialog.value = true
        } catch (error: Exception) {
            childLinkError.value = error.message ?: "Altania could not create a child link code yet."
        } finally {
            // Runs after success or failure, so the request can be made again.
            childLinkBusy.value = false
        }
    }
}
