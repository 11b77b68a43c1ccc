/*
 * Renders the chore at one index of a LazyColumn items block as a ChoreCard, in the index-based
 * form that items() calls. The list is held untyped, so the item casts the entry back to
 * PhysicalChore.
 */
package com.lorriRix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lorriRix.model.PhysicalChore

/**
 * One chore of the child's list: a card that asks a parent for approval; approve, reject and edit do
 * nothing on the child's screen.
 */
class ChildDeviceScreenReadyChoreItem(private val items: List<Any?>, private val onRequestChoreApproval: Function1<PhysicalChore, Unit>) :
    @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws if the index is out of range or the entry is not a PhysicalChore.
        val chore = items[index] as PhysicalChore
        // Rebuilt when the callback or the chore changes, so approval is never requested for a
        // stale chore.
        val onRequestApproval = remember(onRequestChoreApproval, chore) { { onRequestChoreApproval(chore) } }
        // With canEdit false and a ready chore, only the Ask for approval button shows, and it
        // calls onRequestApproval.
        ChoreCard(chore, false, ChildDeviceScreenReadyApproveNoOp, ChildDeviceScreenReadyRejectNoOp, ChildDeviceScreenReadyEditNoOp, onRequestApproval)
    }
}
