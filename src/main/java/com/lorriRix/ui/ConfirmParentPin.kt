/*
 * Checks the entered PIN, trimmed, through onConfirm, holding working true during the call.
 */
package com.lorriRix.ui

import androidx.compose.runtime.MutableState

internal suspend fun confirmParentPin(
    onConfirm: suspend (String) -> String?,
    onDismiss: () -> Unit,
    working: MutableState<Boolean>,
    pin: MutableState<String>,
    errorMessage: MutableState<String?>,
) {
    working.value = true
    val result = onConfirm(pin.value.trim())
    working.value = false
    // Null means accepted; any returned text is the error message to show.
    if (result == null) {
        onDismiss()
    } else {
        errorMessage.value = result
    }
}
