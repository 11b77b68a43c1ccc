/*
 * Binds one chore's id to an approval callback and forwards that id when invoked.
 */
package com.lorriRix.ui

import com.lorriRix.model.PhysicalChore

private class ApproveChoreAction(
    private val onApproveChore: (String) -> Unit,
    private val chore: PhysicalChore
) : () -> Unit {
    override fun invoke() {
        onApproveChore(chore.id)
    }
}
