/*
 * Orders ParentDeviceRecord items newest first by comparing lastSeenAtMs with the operands
 * swapped; for example, 200 sorts before 100.
 */
package com.lorriRix.ui

import com.lorriRix.model.ParentDeviceRecord

class LastSeenDescendingComparator<T>() : Comparator<T> {
    override fun compare(
        a: T,
        b: T
    ): Int = compareValues(
        (b as ParentDeviceRecord).lastSeenAtMs,
        (a as ParentDeviceRecord).lastSeenAtMs,
    )
}
