/*
 * A selectable chore icon: a key, a label, a glyph and an accent color.
 */
package com.lorriRix.ui

import androidx.compose.ui.graphics.Color

data class ChoreIconOption(
    val key: String,
    val label: String,
    val glyph: ChoreIconGlyph,
    val accent: Color
)
