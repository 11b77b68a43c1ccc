/*
 * Gives a locale-independent, case-insensitive ordering of installed apps.
 */
package com.lorriRix.devicecontrol

import com.lorriRix.model.InstalledApp
import java.util.Comparator
import java.util.Locale
import kotlin.comparisons.compareValues

// Orders installed apps by package name, ignoring case.
class InstalledAppPackageComparator : Comparator<InstalledApp> {
    /**
     * Both names are lowercased with Locale.ROOT, so "Com.A" and "com.a" compare equal and return
     * 0.
     */
    override fun compare(first: InstalledApp, second: InstalledApp): Int =
        compareValues(first.packageName.lowercase(Locale.ROOT), second.packageName.lowercase(Locale.ROOT))
}
