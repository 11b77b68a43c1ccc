/*
 * Shows a full-screen lock notice for the app named in the launching intent and offers either a
 * parent-PIN override or a way back to MainActivity. onCreate reads the package, label and reason
 * extras once. The composed UI then observes the repository's state and theme-mode flows, so the
 * palette and active child track changes while the screen is visible. The typed PIN and the error
 * flag survive recreation. A valid PIN with an active child asks the repository for a grace unlock
 * of the target package, and both exits relaunch MainActivity and finish this activity.
 */
package com.lorriRix.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorriRix.AltaniaApplication
import com.lorriRix.ui.theme.Mist
import com.lorriRix.ui.theme.AltaniaTheme
import com.lorriRix.ui.theme.Pine
import com.altania.MainActivity

class PolicyBlockActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val targetPackage = intent.getStringExtra(EXTRA_PACKAGE_NAME).orEmpty()
        // A missing or blank label falls back to the package name, so with no label extra the
        // heading reads "<package> is locked".
        val targetLabel = intent.getStringExtra(EXTRA_LABEL).orEmpty().ifBlank { targetPackage }
        // A missing or blank reason falls back to a fixed default message rather than showing an
        // empty line.
        val targetReason = intent.getStringExtra(EXTRA_REASON).orEmpty().ifBlank { "Blocked by Altania." }

        setContent {
            val app = application as AltaniaApplication
            // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED
            // and recomposes on each emission, so theme and child changes made elsewhere appear
            // here live.
            val state by app.repository.state.collectAsStateWithLifecycle()
            val themeMode by app.repository.themeMode.collectAsStateWithLifecycle()
            AltaniaTheme(state.themePalette, themeMode) {
                Surface(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Mist),
                    color = Mist,
                ) {
                    // The active child is re-read from the latest state on each recomposition, and
                    // the override button's click handler captures that value.
                    val activeChild = state.activeChild
                    // rememberSaveable keeps the typed PIN and the error flag across configuration
                    // changes such as rotation, so an error does not vanish when the screen is
                    // recreated.
                    var pin by rememberSaveable { mutableStateOf("") }
                    var showError by rememberSaveable { mutableStateOf(false) }
                    val context = LocalContext.current

                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(24.dp),
                                verticalArrangement = Arrangement.spacedBy(14.dp),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                Text("$targetLabel is locked", color = Pine, style = MaterialTheme.typography.headlineMedium)
                                Text(
                                    text = targetReason,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                                Text(
                                    "Reward apps unlock only when time is available or a parent approves an override.",
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                                OutlinedTextField(
                                    value = pin,
                                    onValueChange = {
                                        pin = it
                                        showError = false
                                    },
                                    label = { Text("Enter parent PIN") },
                                    isError = showError,
                                    singleLine = true,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                                Button(
                                    onClick = {
                                        if (app.repository.validateParentPin(pin) && activeChild != null) {
                                            // The 10 passed here matches the duration the button
                                            // label advertises. The grant is keyed by child id and
                                            // target package, so it applies only to the app that
                                            // was blocked.
                                            app.repository.grantGraceUnlock(
                                                activeChild.id,
                                                targetPackage,
                                                10,
                                            )
                                            // NEW_TASK together with CLEAR_TOP brings an existing
                                            // MainActivity to the front and drops any activities
                                            // stacked above it in that task, instead of opening a
                                            // second copy.
                                            startActivity(
                                                Intent(context, MainActivity::class.java)
                                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                                            )
                                            // Finishing here stops Back from returning to the lock
                                            // screen after the override is granted.
                                            finish()
                                        } else {
                                            // Nothing is granted on failure. The field simply
                                            // turns red until the next edit.
                                            showError = true
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                ) {
                                    Text("Use 10-minute parent override")
                                }
                                // This exit leaves without granting any unlock and uses the same
                                // flags and finish as the override path.
                                TextButton(
                                    onClick = {
                                        startActivity(
                                            Intent(context, MainActivity::class.java)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                                        )
                                        finish()
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                ) {
                                    Text("Back to Altania")
                                }
                            }
                        }
                        Spacer(Modifier.height(16.dp))
                        // This line is static advice and does not depend on whether the device is
                        // actually in device-owner mode.
                        Text(
                            "Device-owner mode gives the strongest uninstall protection and lock-task support.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Callers that launch this activity must put the extras under these exact keys. Any key
         * that is missing falls back to the defaults read in onCreate.
         */
        const val EXTRA_PACKAGE_NAME = "package_name"
        const val EXTRA_LABEL = "label"
        const val EXTRA_REASON = "reason"
    }
}
