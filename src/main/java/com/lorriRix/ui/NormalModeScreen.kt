/*
 * Draws a full-screen card telling the user that protection is running in normal mode. The caller
 * supplies the child profile, whose name personalizes the message, and a callback for the single
 * button. The screen keeps no state of its own, so it redraws only from those two inputs.
 */
package com.lorriRix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorriRix.model.ChildProfile
import com.lorriRix.ui.theme.Cloud
import com.lorriRix.ui.theme.Mist
import com.lorriRix.ui.theme.Snow

/**
 * Navigation to the parent tools is left entirely to onOpenParentTools, which is passed straight
 * to the button.
 */
@Composable
fun NormalModeScreen(
    child: ChildProfile,
    onOpenParentTools: () -> Unit
) {
    // Mist is set both as a background modifier and as the Surface color, so the whole screen
    // shows Mist behind the content.
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .background(Mist),
        color = Mist
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // The card uses Snow at 90% alpha, so a little of the Mist backdrop shows through it.
            Card(
                colors = CardDefaults.cardColors(containerColor = Snow.copy(alpha = 0.90f)),
                modifier = Modifier.fillMaxWidth()
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(22.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(
                        text = "Altania is active",
                        style = MaterialTheme.typography.headlineMedium
                    )
                    // A blank name, whether empty or whitespace only, falls back to "This tablet".
                    // For example, a name of "  " yields "This tablet is running in normal
                    // mode...".
                    Text(
                        text = "${child.name.ifBlank { "This tablet" }} is running in normal mode. Approved apps stay available and blocked apps still stay blocked in the background.",
                        style = MaterialTheme.typography.bodyLarge
                    )
                    // The Cloud color sets this note apart from the body text above it.
                    Text(
                        text = "Settings, installers, and protected system tools still require a parent PIN.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = Cloud
                    )
                    // The button calls the callback directly, and no PIN is checked in this
                    // composable.
                    Button(
                        onClick = onOpenParentTools,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Open Protected Controls")
                    }
                }
            }
        }
    }
}
