package com.lorriRix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lorriRix.model.PhysicalChore

/**
 * One chore of the child's list: a card that asks a parent for approval; approve, reject and edit do
 * nothing on the child's screen.
 */
class FamilyGuardAppKtChildDeviceScreenLambda3063Lambda3062Lambda3061InlinedItemsDefault4(private val items: List<Any?>, private val onRequestChoreApproval: Function1<PhysicalChore, Unit>) :
    @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        // Throws if the index is out of range or the entry is not a PhysicalChore.
        val actualItem = items[index] as PhysicalChore
        // Rebuilt when the callback or the chore changes, so approval is never requested for a
        // stale chore.
        val onToggleReward = remember(onRequestChoreApproval, actualItem) { { onRequestChoreApproval(actualItem) } }
        ChoreCard(actualItem, false, ChildDeviceScreenNoOp5A, ChildDeviceScreenNoOp5B, ChildDeviceScreenNoOp5C, onToggleReward)
    }
}
