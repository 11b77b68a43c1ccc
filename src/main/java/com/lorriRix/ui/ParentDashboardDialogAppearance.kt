/*
 * Groups a dialog's colours, optional border and text-field colours so its look can be passed
 * around as one value.
 */
package com.lorriRix.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.TextFieldColors
import androidx.compose.ui.graphics.Color

data class ParentDashboardDialogAppearance(
    val containerColor: Color,
    val border: BorderStroke?,
    val primaryTextColor: Color,
    val secondaryTextColor: Color,
    val fieldColors: TextFieldColors
)
