/*
 * Enum with exactly two constants, TOP and BOTTOM, for placing a schedule handle.
 */
package com.lorriRix.ui

internal enum class ScheduleHandlePlacement {
    TOP,
    BOTTOM
}
