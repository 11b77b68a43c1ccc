/*
 * Binds one chore's id to a rejection callback and forwards that id when invoked.
 */
package com.lorriRix.ui

import com.lorriRix.model.PhysicalChore

private class RejectChoreAction(
    private val onRejectChore: (String) -> Unit,
    private val chore: PhysicalChore
) : () -> Unit {
    override fun invoke() {
        onRejectChore(chore.id)
    }
}
