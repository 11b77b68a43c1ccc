/*
 * Shows a parent PIN gate when the app's protections have changed, and after a correct PIN lifts
 * device-owner restrictions and lists shortcuts to the system screens that turn each protection
 * back on. onCreate starts the watchdog service, then builds a Compose screen that collects the
 * repository's state and theme mode flows, so the status labels update as those flows emit. A
 * valid PIN in the unlock button calls releaseParentAccess, which marks parent tools unlocked in
 * the repository and then undoes lock task, status bar blocking and package suspension through
 * DevicePolicyManager. RecoveryActionCard draws each protection as a title, a status line and an
 * Open button.
 */
package com.altania.security

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorriRix.AltaniaApplication
import com.lorriRix.model.InstallMode
import com.lorriRix.platform.childRestrictedPackageNames
import com.lorriRix.ui.theme.Mist
import com.lorriRix.ui.theme.AltaniaTheme
import com.lorriRix.ui.theme.Pine
import com.altania.DeviceAdminReceiver
import com.altania.MainActivity

/**
 * Recovery screen opened when protections change; it holds no fields, and all UI state lives in
 * saveable Compose state inside setContent.
 */
class ProtectionRecoveryActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every onCreate, including recreation after rotation, so the watchdog gets a
        // start request each time this screen is built.
        AltaniaWatchdogService.start(this, "Protection recovery opened")
        setContent {
            val app = application as AltaniaApplication
            val state by app.repository.state.collectAsStateWithLifecycle()
            val themeMode by app.repository.themeMode.collectAsStateWithLifecycle()
            // These flags use rememberSaveable, so the typed PIN and the unlocked state survive
            // recreation: after a rotation the parent tools stay visible without entering the PIN
            // again.
            var pin by rememberSaveable { mutableStateOf("") }
            var accessGranted by rememberSaveable { mutableStateOf(false) }
            var pinInvalid by rememberSaveable { mutableStateOf(false) }
            var parentToolsOpen by rememberSaveable { mutableStateOf(false) }
            val protectionState = state.protectionState
            // True only when the install mode is KIOSK and device owner is active. For example,
            // KIOSK with deviceOwnerEnabled false gives false, so missing protections read
            // "Missing" rather than "Optional on this install", and the headline uses the
            // hardening-layers wording.
            val kioskOwnerMode = state.installMode == InstallMode.KIOSK && protectionState.deviceOwnerEnabled
            AltaniaTheme(palette = state.themePalette, themeMode = themeMode) {
                Surface(modifier = Modifier.fillMaxSize(), color = Mist) {
                    Column(
                        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                Text("Protection needs a parent", style = MaterialTheme.typography.headlineMedium, color = Pine)
                                Text(
                                    if (kioskOwnerMode) {
                                        "Altania detected that one of the core device-owner protections changed. Unlock with the parent PIN to reopen the parent area, then review anything you still want to turn back on."
                                    } else {
                                        "Altania detected that one or more hardening layers changed. Unlock with the parent PIN to reopen the parent area, then review anything you still want to turn back on."
                                    },
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                                // The PIN field and unlock button are shown only until a valid PIN
                                // is accepted, then they leave the composition.
                                if (!accessGranted) {
                                    OutlinedTextField(
                                        value = pin,
                                        onValueChange = {
                                            pin = it
                                            pinInvalid = false
                                        },
                                        label = { Text("Parent PIN") },
                                        modifier = Modifier.fillMaxWidth(),
                                        isError = pinInvalid,
                                        singleLine = true,
                                    )
                                    Button(
                                        onClick = {
                                            val valid = app.repository.validateParentPin(pin)
                                            accessGranted = valid
                                            pinInvalid = !valid
                                            if (valid) {
                                                // Runs only inside the click handler, not on
                                                // recomposition, so restrictions are released once
                                                // per successful unlock. A restored accessGranted
                                                // after recreation does not call it again.
                                                releaseParentAccess(app)
                                                parentToolsOpen = true
                                            }
                                        },
                                        modifier = Modifier.fillMaxWidth(),
                                    ) {
                                        Text("Unlock recovery")
                                    }
                                }
                            }
                        }
                        // Everything below stays hidden until a valid PIN has been entered in this
                        // screen's saved state.
                        if (accessGranted) {
                            // Set to true in the same click as accessGranted, so in practice this
                            // card appears together with the action cards.
                            if (parentToolsOpen) {
                                Card(modifier = Modifier.fillMaxWidth()) {
                                    Column(modifier = Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                        Text("Parent area unlocked", style = MaterialTheme.typography.titleLarge, color = Pine)
                                        Text(
                                            "Settings, status bar access, and the wider parent tools are now released. Use the buttons below to open Android settings or return to the parent area.",
                                            style = MaterialTheme.typography.bodyLarge,
                                        )
                                        Button(
                                            onClick = { startActivity(Intent(Settings.ACTION_SETTINGS)) },
                                            modifier = Modifier.fillMaxWidth(),
                                        ) {
                                            Text("Open Android settings")
                                        }
                                    }
                                }
                            }
                            // The first four cards share one status rule: "Active" when granted,
                            // otherwise "Optional on this install" in kioskOwnerMode, otherwise
                            // "Missing".
                            RecoveryActionCard(
                                title = "Usage access",
                                status = if (protectionState.usageAccessEnabled) "Active" else if (kioskOwnerMode) "Optional on this install" else "Missing",
                                onClick = { startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)) },
                            )
                            RecoveryActionCard(
                                title = "Accessibility",
                                status = if (protectionState.accessibilityEnabled) "Active" else if (kioskOwnerMode) "Optional on this install" else "Missing",
                                onClick = { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) },
                            )
                            RecoveryActionCard(
                                title = "Overlay",
                                status = if (protectionState.overlayEnabled) "Active" else if (kioskOwnerMode) "Optional on this install" else "Missing",
                                onClick = {
                                    startActivity(
                                        Intent(
                                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                            Uri.parse("package:$packageName"),
                                        ),
                                    )
                                },
                            )
                            RecoveryActionCard(
                                title = "Battery protection",
                                status = if (protectionState.batteryOptimizationIgnored) "Active" else if (kioskOwnerMode) "Optional on this install" else "Missing",
                                onClick = {
                                    startActivity(
                                        Intent(
                                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                            Uri.parse("package:$packageName"),
                                        ),
                                    )
                                },
                            )
                            // Device admin and device owner ignore kioskOwnerMode, so they read as
                            // not granted on every install mode.
                            RecoveryActionCard(
                                title = "Device admin",
                                status = if (protectionState.deviceAdminEnabled) "Active" else "Missing",
                                onClick = {
                                    requestDeviceAdmin()
                                },
                            )
                            // Device owner cannot be granted from an on-device settings screen
                            // here; the button only opens the desktop setup page in a browser.
                            RecoveryActionCard(
                                title = "Device owner",
                                status = if (protectionState.deviceOwnerEnabled) "Active" else "Needs desktop setup",
                                onClick = {
                                    // Desktop setup page, with a fallback when the configured address is blank
                                    val url = "https://setup.parentdesk.example/".ifBlank { "https://setup.parentdesk.example/" }
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                                },
                            )
                            OutlinedButton(
                                onClick = {
                                    startActivity(
                                        Intent(this@ProtectionRecoveryActivity, MainActivity::class.java).addFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
                                        ),
                                    )
                                    finish()
                                },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text("Return to Altania")
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the system prompt that asks the user to activate DeviceAdminReceiver as a device
     * admin; the explanation extra is shown inside that system dialog.
     */
    private fun requestDeviceAdmin() {
        val admin = ComponentName(this, DeviceAdminReceiver::class.java)
        startActivity(
            Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin)
                .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Altania uses device admin to support stronger child protections and device-owner recovery."),
        )
    }

    /**
     * The repository flag is set first, so the parent area is unlocked even when
     * DevicePolicyManager is unavailable and the method returns early.
     */
    private fun releaseParentAccess(app: AltaniaApplication) {
        app.repository.setParentToolsUnlocked(true)
        val devicePolicyManager = getSystemService(DevicePolicyManager::class.java) ?: return
        val admin = ComponentName(this, DeviceAdminReceiver::class.java)
        // Each policy call is wrapped in runCatching because it can throw, for example a
        // SecurityException when the app is not device owner; a failure in one step does not skip
        // the others.
        runCatching { stopLockTask() }
        // Passing false lets the status bar be used again.
        runCatching { devicePolicyManager.setStatusBarDisabled(admin, false) }
        // Passing false unsuspends every package in childRestrictedPackageNames in one call.
        runCatching { devicePolicyManager.setPackagesSuspended(admin, childRestrictedPackageNames().toTypedArray(), false) }
        // Widens the features allowed during lock task to system info, notifications, home,
        // overview and global actions; this affects lock task sessions started after this call.
        runCatching {
            devicePolicyManager.setLockTaskFeatures(
                admin,
                DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO or
                    DevicePolicyManager.LOCK_TASK_FEATURE_NOTIFICATIONS or
                    DevicePolicyManager.LOCK_TASK_FEATURE_HOME or
                    DevicePolicyManager.LOCK_TASK_FEATURE_OVERVIEW or
                    DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS,
            )
        }
    }
}

/**
 * Stateless card: it only shows the given title and status and forwards the button click to
 * onClick, so the caller decides what each card opens.
 */
@Composable
private fun RecoveryActionCard(title: String, status: String, onClick: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = Pine)
            Text(status, style = MaterialTheme.typography.bodyMedium)
            OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
                Text("Open")
            }
        }
    }
}
