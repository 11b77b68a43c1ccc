/*
 * Runs the parent-account save: a busy flag is shown, the trimmed name is sent through onSave, and
 * then the dialog either closes or shows the error.
 */
package com.lorriRix.ui

internal suspend fun saveParentAccount(
    onSave: suspend (String) -> String?,
    onDismiss: () -> Unit,
    working: androidx.compose.runtime.MutableState<Boolean>,
    parentName: androidx.compose.runtime.MutableState<String>,
    errorMessage: androidx.compose.runtime.MutableState<String>
) {
    working.value = true
    val failure = onSave(parentName.value.trim())
    working.value = false
    // Only a null result from onSave counts as success.
    if (failure == null) {
        onDismiss()
    } else {
        errorMessage.value = failure
    }
}
