/*
 * Holds the guard screen's fixed texts as composable lambdas stored in vals, so the same instances
 * are passed on every recomposition.
 */
package com.altania.settingsguard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Unlike the two button contents, parentPinLabel takes no RowScope receiver, so it fits a plain
 * composable slot.
 */
internal object SettingsGuardContent {
    // Shared composable content for the settings guard screen.
    val openSettingsButtonContent: @Composable RowScope.() -> Unit = {
        Text("Open settings")
    }

    /**
     * Passed as the TextButton content that returns the child to Altania.
     */
    val backToAltaniaButtonContent: @Composable RowScope.() -> Unit = {
        Text("Back to Altania")
    }

    /**
     * Passed as the label of the PIN text field.
     */
    val parentPinLabel: @Composable () -> Unit = {
        Text("Parent PIN")
    }
}
