/*
 * Holds two shared composable lambdas for slots that need filler content.
 */
package com.lorriRix.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The Box has no children, so its only size comes from padding, giving 16dp of height.
 */
val paddedBoxContent: @Composable () -> Unit = {
    Box(modifier = Modifier.padding(vertical = 8.dp))
}

val emptyContent: @Composable () -> Unit = {
    // Nothing
}
