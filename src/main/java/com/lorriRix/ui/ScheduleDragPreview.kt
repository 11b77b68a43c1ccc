/*
 * Immutable drag snapshot of a phase's start and end minutes of the day, held as Float so they can
 * be fractional.
 */
package com.lorriRix.ui

internal data class ScheduleDragPreview(
    val phaseId: String,
    val startMinuteOfDay: Float,
    val endMinuteOfDay: Float
)
