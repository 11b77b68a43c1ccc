/*
 * Renders ProvisioningBootstrapScreen alone in a Compose rule and checks its title, its body and
 * one more text. For that text, substring = true lets part of a node's text match.
 */
package com.altania.provisioning

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProvisioningUiTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun bootstrapScreenShowsItsTextsAndBadge() {
        compose.setContent { ProvisioningBootstrapScreen() }
        compose.onNodeWithText("Finishing Android setup").assertExists()
        compose.onNodeWithText("Altania will open as soon as this tablet is ready.").assertExists()
        compose.onNodeWithText("Keep this screen open", substring = true).assertExists()
    }
}
