/*
 * Yields a no-argument action for one chore, the form ChoreCard's onRequestApproval takes, from a
 * callback that wants the id.
 */
package com.lorriRix.ui

import com.lorriRix.model.PhysicalChore

/**
 * Captures one chore and passes its id to onRequestChoreApproval when invoked.
 */
internal class ChildDeviceScreenWaitingChoreApprovalRequest(
    private val onRequestChoreApproval: (String) -> Unit,
    private val chore: PhysicalChore,
) : () -> Unit {
    override fun invoke() {
        onRequestChoreApproval(chore.id)
    }
}
