/*
 * Holds one child, the child's family and household name, and that child's device records for a
 * dialog.
 */
package com.lorriRix.ui

import com.lorriRix.model.ParentDeviceRecord

internal data class ParentOverviewChildDeviceDialogTarget(
    val familyId: String,
    val householdName: String,
    val child: ParentOverviewChildSummary,
    val devices: List<ParentDeviceRecord>
)
