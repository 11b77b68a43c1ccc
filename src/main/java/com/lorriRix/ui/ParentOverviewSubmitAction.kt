/*
 * Binds the edited children, save states and callbacks to submitChanges, giving a () -> Unit that
 * starts a save.
 */
package com.lorriRix.ui

import androidx.compose.runtime.MutableState
import com.lorriRix.model.SetupChildDraft
import kotlinx.coroutines.CoroutineScope

internal class ParentOverviewSubmitAction(
    private val scope: CoroutineScope,
    private val editableChildren: MutableState<List<SetupChildDraft>>,
    private val saveError: MutableState<String?>,
    private val saveBusy: MutableState<Boolean>,
    private val onSaveAssignments: suspend (List<SetupChildDraft>) -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    /**
     * Arguments go by position, so their order must follow submitChanges' parameters.
     */
    override fun invoke() {
        submitChanges(scope, editableChildren, saveError, saveBusy, onSaveAssignments, onDismiss)
    }
}
