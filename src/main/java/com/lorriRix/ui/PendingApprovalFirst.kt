/*
 * Orders chores awaiting approval ahead of all others, because false compares below true; every
 * other pair ties.
 */
package com.lorriRix.ui

import com.lorriRix.model.ChoreStatus
import com.lorriRix.model.PhysicalChore

internal class PendingApprovalFirst<T> : Comparator<PhysicalChore> {
    override fun compare(a: PhysicalChore, b: PhysicalChore): Int {
        return compareValues(a.status != ChoreStatus.PENDING_APPROVAL, b.status != ChoreStatus.PENDING_APPROVAL)
    }
}
