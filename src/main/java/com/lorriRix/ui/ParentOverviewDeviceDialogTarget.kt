/*
 * Holds one device record, its family and household name, and the children listed as available for
 * it.
 */
package com.lorriRix.ui

import com.lorriRix.model.ParentDeviceRecord

internal data class ParentOverviewDeviceDialogTarget(
    val familyId: String,
    val householdName: String,
    val device: ParentDeviceRecord,
    val availableChildren: List<ParentOverviewChildSummary>
)
