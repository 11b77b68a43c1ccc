/*
 * Opens the chore editor for one chore by recording its id as the one being edited, then showing
 * the add-chore form.
 */
package com.lorriRix.ui

import androidx.compose.runtime.MutableState
import com.lorriRix.model.PhysicalChore

private class EditChoreAction(
    private val chore: PhysicalChore,
    private val editingChoreId: MutableState<String?>,
    private val showAddChore: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        editingChoreId.value = chore.id
        showAddChore.value = true
    }
}
