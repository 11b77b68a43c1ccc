package com.lorriRix.devicecontrol

import com.lorriRix.model.InstalledApp
import java.util.Comparator
import java.util.Locale
import kotlin.comparisons.compareValues

// Orders installed apps by package name, ignoring case.
class InstalledAppPackageComparator : Comparator<InstalledApp> {
    /**
     * Locale.ROOT keeps lowercasing the same under any device locale; names differing only in case
     * compare as 0.
     */
    override fun compare(oldItem: InstalledApp, newItem: InstalledApp): Int =
        compareValues(oldItem.packageName.lowercase(Locale.ROOT), newItem.packageName.lowercase(Locale.ROOT))
}
