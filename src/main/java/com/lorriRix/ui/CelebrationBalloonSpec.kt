/*
 * One balloon's horizontal placement, size, color, and animation duration and delay in
 * milliseconds.
 */
package com.lorriRix.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

internal data class CelebrationBalloonSpec(
    val horizontalBias: Float,
    val size: Dp,
    val color: Color,
    val durationMs: Int,
    val delayMs: Int
)
