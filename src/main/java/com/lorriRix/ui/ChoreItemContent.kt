/*
 * Draws one chore row of a lazy list by index as an editable ChoreCard: approve and reject forward
 * the chore to the given handlers, and edit sets editingChoreId, then opens the add-chore form
 * through shared state.
 */
package com.lorriRix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lorriRix.model.PhysicalChore

internal class ChoreItemContent(
    private val data: List<PhysicalChore>,
    private val onApproveChore: (PhysicalChore) -> Unit,
    private val onRejectChore: (PhysicalChore) -> Unit,
    private val editingChoreId: MutableState<String?>,
    private val showAddChore: MutableState<Boolean>,
    private val compact: Boolean,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val chore = data[index]
        ChoreCard(
            chore = chore,
            canEdit = true,
            onApprove = remember(onApproveChore, chore) { { onApproveChore(chore) } },
            onReject = remember(onRejectChore, chore) { { onRejectChore(chore) } },
            onEdit = remember(editingChoreId, chore, showAddChore) {
                {
                    editingChoreId.value = chore.id
                    showAddChore.value = true
                }
            },
            onRequestApproval = remember { {} },
            compact = compact,
        )
    }
}
