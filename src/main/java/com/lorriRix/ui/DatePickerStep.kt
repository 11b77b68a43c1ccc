/*
 * Names three date picker stages, declared as year, month, then day.
 */
package com.lorriRix.ui

private enum class DatePickerStep {
    YEAR,
    MONTH,
    DAY
}
