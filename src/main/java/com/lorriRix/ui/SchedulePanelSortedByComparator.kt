/*
 * Orders map entries by their integer keys in ascending order, ignoring the values.
 */
package com.lorriRix.ui

class SchedulePanelSortedByComparator<T> : Comparator<Map.Entry<Int, *>> {
    override fun compare(a: Map.Entry<Int, *>, b: Map.Entry<Int, *>) = compareValues(a.key, b.key)
}
