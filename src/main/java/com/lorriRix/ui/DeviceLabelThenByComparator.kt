/*
 * Orders items by a base comparator and breaks its ties by device label, compared without regard
 * to case through Locale.ROOT lowercasing.
 */
package com.lorriRix.ui

import com.lorriRix.model.ParentDeviceRecord
import java.util.Locale

class DeviceLabelThenByComparator<T>(
    private val base: Comparator<T>
) : Comparator<T> {
    override fun compare(
        a: T,
        b: T
    ): Int {
        val primary = base.compare(a, b)
        if (primary != 0) return primary
        // Items that reach this tie-break must be ParentDeviceRecord instances, or the cast
        // throws.
        return compareValues(
            (a as ParentDeviceRecord).deviceLabel.lowercase(Locale.ROOT),
            (b as ParentDeviceRecord).deviceLabel.lowercase(Locale.ROOT),
        )
    }
}
