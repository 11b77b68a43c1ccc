/*
 * Turns saving the edited child list into a private () -> Unit object, holding the states and
 * callbacks that submitChanges needs.
 */
package com.lorriRix.ui

import androidx.compose.runtime.MutableState
import com.lorriRix.model.SetupChildDraft
import kotlinx.coroutines.CoroutineScope

/**
 * editableChildren is read when invoke runs, so edits made after construction are what gets saved.
 */
private class ParentOverviewSubmitActionAlt(
    private val scope: CoroutineScope,
    private val editableChildren: MutableState<List<SetupChildDraft>>,
    private val saveError: MutableState<String?>,
    private val saveBusy: MutableState<Boolean>,
    private val onSaveAssignments: suspend (List<SetupChildDraft>) -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Named arguments bind each field to its parameter by name, not by position.
        submitChanges(
            scope = scope,
            editableChildren = editableChildren,
            saveError = saveError,
            saveBusy = saveBusy,
            onSaveAssignments = onSaveAssignments,
            onDismiss = onDismiss,
        )
    }
}
