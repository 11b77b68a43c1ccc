/*
 * Draws one chore in a child-side lazy list as a ChoreCard with editing turned off, where only the
 * approval request reaches the caller's callback.
 */
package com.lorriRix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lorriRix.model.PhysicalChore

class ChildDeviceScreenChoreItem(
    private val items: List<Any?>,
    private val onRequestChoreApproval: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast throws if the entry is null or not a PhysicalChore.
        val chore = items[index] as PhysicalChore
        // Approve, reject and edit go to shared no-op objects. Only the approval request reaches
        // a caller.
        ChoreCard(
            chore = chore,
            canEdit = false,
            onApprove = remember { ChildDeviceScreenApproveNoOp },
            onReject = remember { ChildDeviceScreenRejectNoOp },
            onEdit = remember { ChildDeviceScreenEditNoOp },
            onRequestApproval = remember(onRequestChoreApproval, chore) {
                // This object is remembered per callback and chore, so a new request object is
                // made only when either one changes.
                ChildDeviceScreenChoreApprovalRequest(onRequestChoreApproval, chore)
            },
        )
    }
}
