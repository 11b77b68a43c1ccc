/*
 * Reads the target package, label and reason from the launching intent, then shows a Compose card.
 * From the card the child can enter the parent PIN or go back to MainActivity. The repository's
 * state and theme are collected with lifecycle awareness, so the screen follows changes to them. A
 * correct PIN records a grace unlock for the active child, asks SettingsGuardService to open the
 * target and closes this screen. A wrong PIN only marks the field as an error.
 */
package com.altania.settingsguard

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.altania.MainActivity
import com.lorriRix.AltaniaApplication
import com.lorriRix.ui.theme.AltaniaTheme
import com.lorriRix.ui.theme.Mist
import com.lorriRix.ui.theme.Pine

/**
 * Stands between the child and Settings, installers and other guarded system apps: the parent PIN gives
 * the active child ten minutes in the app and opens it.
 */
class SettingsGuardActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras become empty strings, so a launch without a target still shows the
        // screen.
        val targetPackage = intent.getStringExtra(SettingsGuardService.EXTRA_TARGET_PACKAGE).orEmpty()
        // If the label is blank, the package name is shown instead; if both are blank, the heading
        // starts with " needs a parent".
        val targetLabel = intent.getStringExtra(SettingsGuardService.EXTRA_TARGET_LABEL).orEmpty().ifBlank { targetPackage }
        // A blank reason hides the reason line below the heading.
        val targetReason = intent.getStringExtra(SettingsGuardService.EXTRA_REASON).orEmpty()

        setContent {
            // The cast has no check, so the screen requires the application to be an
            // AltaniaApplication and throws otherwise.
            val app = application as AltaniaApplication
            // state changes trigger recomposition, so the click handler below reads the most
            // recent active child, not the one present when the screen opened.
            val state by app.repository.state.collectAsStateWithLifecycle()
            val themeMode by app.repository.themeMode.collectAsStateWithLifecycle()
            AltaniaTheme(state.themePalette, themeMode) {
                Surface(modifier = Modifier.fillMaxSize(), color = Mist) {
                    // rememberSaveable keeps the typed PIN and the error flag across rotation and
                    // process recreation.
                    var pin by rememberSaveable { mutableStateOf("") }
                    var showError by rememberSaveable { mutableStateOf(false) }
                    Column(
                        modifier = Modifier.fillMaxSize().padding(24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Column(
                                modifier = Modifier.fillMaxWidth().padding(24.dp),
                                verticalArrangement = Arrangement.spacedBy(14.dp),
                            ) {
                                Text("$targetLabel needs a parent", color = Pine, style = MaterialTheme.typography.headlineMedium)
                                // The reason text is shown only when the intent carried one.
                                if (targetReason.isNotBlank()) {
                                    Text(targetReason, style = MaterialTheme.typography.bodyLarge)
                                }
                                // Any edit clears the error, so the red state lasts only until the
                                // next keystroke.
                                OutlinedTextField(
                                    value = pin,
                                    onValueChange = {
                                        pin = it
                                        showError = false
                                    },
                                    label = SettingsGuardContent.parentPinLabel,
                                    isError = showError,
                                    singleLine = true,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                                // The PIN is checked only on tap. Nothing else limits how many
                                // attempts can be made.
                                Button(
                                    onClick = {
                                        val child = state.activeChild
                                        if (app.repository.validateParentPin(pin)) {
                                            // When no child is active, no grace unlock is
                                            // recorded, yet the target still opens on the next
                                            // line.
                                            child?.let { app.repository.grantGraceUnlock(it.id, targetPackage, 10) }
                                            // Opening the target comes after the grant, so the
                                            // unlock is already recorded when the target app
                                            // starts.
                                            SettingsGuardService.openTargetSettings(this@SettingsGuardActivity, targetPackage)
                                            // Finishing removes the guard from the back stack, so
                                            // Back from the target does not return to it.
                                            finish()
                                        } else {
                                            // The PIN stays in the field, so the parent can
                                            // correct it.
                                            showError = true
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    content = SettingsGuardContent.openSettingsButtonContent,
                                )
                                // Goes to MainActivity with NEW_TASK and CLEAR_TOP, then finishes
                                // the guard without granting anything.
                                TextButton(
                                    onClick = {
                                        startActivity(
                                            Intent(this@SettingsGuardActivity, MainActivity::class.java)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                                        )
                                        finish()
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    content = SettingsGuardContent.backToAltaniaButtonContent,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
