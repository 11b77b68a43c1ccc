/*
 * Immutable set of schedule phase fields whose phaseId may be null, with minutes of the day and
 * reward allowance as whole Ints.
 */
package com.lorriRix.ui

internal data class ScheduleEditorDraft(
    val phaseId: String?,
    val dayOfWeek: Int,
    val startMinuteOfDay: Int,
    val endMinuteOfDay: Int,
    val rewardAllowanceMinutes: Int,
    val label: String,
    val rewardAppsEnabled: Boolean,
    val screenTimeEndMessageEnabled: Boolean
)
