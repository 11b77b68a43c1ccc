/*
 * Names the three stages the parent dashboard selection can be in.
 */
package com.lorriRix.ui

internal enum class ParentDashboardSelectionStage {
    GALLERY,
    EXISTING_FAMILY_REVIEW,
    CREATE_FAMILY
}
