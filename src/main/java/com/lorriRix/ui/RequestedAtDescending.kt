/*
 * Wraps a comparator, adding a newest-date-first tie-break for chores.
 */
package com.lorriRix.ui

import com.lorriRix.model.PhysicalChore
import kotlin.comparisons.compareValues

// Ties are broken by the most recent request (or completion) time first.
internal class RequestedAtDescending<T>(
    private val comparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val base = comparator.compare(a, b)
        if (base != 0) return base
        val bChore = b as PhysicalChore
        val bDate = bChore.requestedAt ?: bChore.lastCompletedAt ?: 0L
        val aChore = a as PhysicalChore
        val aDate = aChore.requestedAt ?: aChore.lastCompletedAt ?: 0L
        // Swapped arguments sort descending: a=100 and b=200 return a positive result, so b comes
        // first; missing times count as 0 and sort last.
        return compareValues(bDate, aDate)
    }
}
