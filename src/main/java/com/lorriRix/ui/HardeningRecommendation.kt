/*
 * Bundles a level, summary text, bullet points and an accent color.
 */
package com.lorriRix.ui

import androidx.compose.ui.graphics.Color

internal data class HardeningRecommendation(
    val level: String,
    val summary: String,
    val bullets: List<String>,
    val accent: Color
)
