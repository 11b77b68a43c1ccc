/*
 * Shows a confirmation screen that strips this app's device-owner protection and then either opens
 * Android's uninstall prompt or finishes with RESULT_OK, depending on the mode extra in the
 * launching intent. The companion builds the two uninstall intents, and onCreate reads the mode
 * once before building the Compose UI. The flow runs confirmRemoval, then for a parent uninstall
 * an optional email step through emailLauncher, then launchUninstall, which calls
 * releaseProtection before starting ACTION_DELETE through launcher. Every failure path resets
 * removalBusy and sets removalError, so the button is enabled again for a retry. The PIN, error
 * text and busy flag are saveable Compose state shared by these lambdas and the layout.
 */
package com.altania.security

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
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
import com.lorriRix.AltaniaApplication
import com.lorriRix.ui.theme.Mist
import com.lorriRix.ui.theme.AltaniaTheme
import com.lorriRix.ui.theme.Pine
import com.altania.DeviceAdminReceiver
import com.altania.MainActivity
import com.altania.admin.AltaniaAdmin
import com.altania.launcher.ProtectedHomeActivity

/**
 * Supports three modes: parent uninstall, child uninstall, and a plain removal used when the mode
 * extra is missing or unrecognised, which returns RESULT_OK to its caller instead of uninstalling.
 */
class RemoveAltaniaActivity : ComponentActivity() {
    companion object {
        /**
         * The mode values are only compared for equality against the extra, so any other string
         * falls through to plain removal.
         */
        private const val EXTRA_REMOVE_MODE = "com.altania.security.extra.REMOVE_MODE"
        private const val EXTRA_PARENT_EMAIL = "com.altania.security.extra.PARENT_EMAIL"
        private const val MODE_PARENT_UNINSTALL = "parent-uninstall"
        private const val MODE_CHILD_UNINSTALL = "child-uninstall"

        /**
         * The email is trimmed here and again on read, and FLAG_ACTIVITY_NEW_TASK lets this be
         * started from a non-activity context.
         */
        fun createParentUninstallIntent(context: Context, parentEmail: String): Intent {
            return Intent(context, RemoveAltaniaActivity::class.java)
                .putExtra(EXTRA_REMOVE_MODE, MODE_PARENT_UNINSTALL)
                .putExtra(EXTRA_PARENT_EMAIL, parentEmail.trim())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        /**
         * No email extra is set, so this mode never offers the email step and always requires the
         * Parent PIN.
         */
        fun createChildUninstallIntent(context: Context): Intent {
            return Intent(context, RemoveAltaniaActivity::class.java)
                .putExtra(EXTRA_REMOVE_MODE, MODE_CHILD_UNINSTALL)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The extra holds a single string, so at most one of these two flags can be true, and both
        // are false for plain removal.
        val parentUninstallMode = intent.getStringExtra(EXTRA_REMOVE_MODE) == MODE_PARENT_UNINSTALL
        val childUninstallMode = intent.getStringExtra(EXTRA_REMOVE_MODE) == MODE_CHILD_UNINSTALL
        // A missing extra becomes an empty string, so the checks below only need isNotBlank.
        val parentEmailExtra = intent.getStringExtra(EXTRA_PARENT_EMAIL).orEmpty().trim()

        setContent {
            val app = application as AltaniaApplication
            val state by app.repository.state.collectAsStateWithLifecycle()
            val themeMode by app.repository.themeMode.collectAsStateWithLifecycle()
            // rememberSaveable keeps the typed PIN, the error text and the busy flag across
            // configuration changes such as rotation.
            var pin by rememberSaveable { mutableStateOf("") }
            var pinError by rememberSaveable { mutableStateOf(false) }
            var removalError by rememberSaveable { mutableStateOf("") }
            var removalBusy by rememberSaveable { mutableStateOf(false) }

            val launcher = rememberLauncherForActivityResult(
                contract = ActivityResultContracts.StartActivityForResult(),
            ) { result ->
                removalBusy = false
                // A RESULT_OK result leaves the screen as it is, while a cancel or any other code
                // turns the message red through pinError. EXTRA_RETURN_RESULT on the delete intent
                // is what asks the installer to report this code.
                if (result.resultCode != RESULT_OK) {
                    pinError = true
                    removalError = "Android uninstall was canceled. Altania is still installed on this tablet."
                }
            }

            // Protection has to be released before the prompt, because releaseProtection is what
            // lifts the uninstall block and device ownership. If it returns false, the prompt is
            // never shown.
            val launchUninstall: () -> Unit = {
                if (releaseProtection(app)) {
                    val deleteIntent = Intent(Intent.ACTION_DELETE, Uri.parse("package:$packageName"))
                        .putExtra(Intent.EXTRA_RETURN_RESULT, true)
                    // A null result means no activity handles ACTION_DELETE, and launching anyway
                    // would throw ActivityNotFoundException.
                    if (deleteIntent.resolveActivity(packageManager) != null) {
                        launcher.launch(deleteIntent)
                    } else {
                        removalBusy = false
                        pinError = true
                        removalError = "Android uninstall could not be opened on this tablet."
                    }
                } else {
                    removalBusy = false
                    pinError = true
                    removalError = "Altania could not release tablet protection yet. Stay on this screen and try again."
                }
            }

            // Once the email app returns, continue with the uninstall regardless of its result.
            val emailLauncher = rememberLauncherForActivityResult(
                contract = ActivityResultContracts.StartActivityForResult(),
            ) {
                launchUninstall()
            }

            val confirmRemoval: () -> Unit = {
                if ((!childUninstallMode && parentUninstallMode) || app.repository.validateParentPin(pin)) {
                    if (parentUninstallMode) {
                        pinError = false
                        // This returns null when no parent email was passed, so a blank email
                        // takes the no-email branch below.
                        val notificationEmailIntent = buildParentNotificationEmailIntent(app, parentEmailExtra)
                        if (notificationEmailIntent != null &&
                            notificationEmailIntent.resolveActivity(packageManager) != null
                        ) {
                            // Setting busy disables the button while the email app is in front, so
                            // the uninstall cannot be started twice.
                            removalBusy = true
                            removalError = "Send the email notice, then return to Altania to continue the uninstall."
                            emailLauncher.launch(notificationEmailIntent)
                        } else {
                            // pinError stays false, so this notice is drawn in Pine rather than
                            // the error colour, and the uninstall continues straight away.
                            removalError = if (parentEmailExtra.isNotBlank()) {
                                "No email app was found. Continuing without an email notice."
                            } else {
                                "No registered parent email is saved yet. Continuing without an email notice."
                            }
                            removalBusy = true
                            launchUninstall()
                        }
                    } else if (childUninstallMode) {
                        pinError = false
                        removalBusy = true
                        launchUninstall()
                    } else if (releaseProtection(app)) {
                        setResult(RESULT_OK)
                        finish()
                    } else {
                        pinError = true
                        removalError = "Altania could not release tablet protection yet. Stay on this screen and try again."
                    }
                } else {
                    // The message is cleared so that a wrong PIN is shown only by the text field's
                    // error state.
                    pinError = true
                    removalError = ""
                }
            }

            // The palette comes from repository state and themeMode from its own flow, and both
            // recompose the screen when they change.
            AltaniaTheme(palette = state.themePalette, themeMode = themeMode) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = Mist,
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(24.dp),
                                verticalArrangement = Arrangement.spacedBy(14.dp),
                            ) {
                                // The headline follows the same mode precedence as confirmRemoval:
                                // parent first, then child, then plain removal.
                                Text(
                                    text = when {
                                        parentUninstallMode -> "Uninstall Altania from this tablet"
                                        childUninstallMode -> "Uninstall Altania from this child tablet"
                                        else -> "Remove Altania from this tablet"
                                    },
                                    style = androidx.compose.material3.MaterialTheme.typography.headlineMedium,
                                    color = Pine,
                                )
                                Text(
                                    text = "This turns off Altania protection on this tablet. Apps, photos, and personal data stay on the tablet.",
                                    style = androidx.compose.material3.MaterialTheme.typography.bodyLarge,
                                )
                                // In parent mode, this text depends on whether an email was
                                // passed, matching which branch confirmRemoval will take.
                                Text(
                                    text = when {
                                        parentUninstallMode && parentEmailExtra.isNotBlank() ->
                                            "A prefilled email for $parentEmailExtra will open first, then Android will show the uninstall prompt."
                                        parentUninstallMode ->
                                            "No registered parent email is saved yet, so this run will go straight to Android's uninstall prompt."
                                        childUninstallMode ->
                                            "Enter the Parent PIN, then Android will show the uninstall prompt for this child tablet."
                                        else ->
                                            "After you confirm the Parent PIN here, the desktop app will finish removing Altania."
                                    },
                                    style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                                )
                                // The field is shown only when a PIN is actually checked. Editing
                                // it clears pinError and removalError so that old feedback
                                // disappears.
                                if (!parentUninstallMode) {
                                    OutlinedTextField(
                                        value = pin,
                                        onValueChange = {
                                            pin = it
                                            pinError = false
                                            removalError = ""
                                        },
                                        modifier = Modifier.fillMaxWidth(),
                                        label = { Text("Parent PIN") },
                                        isError = pinError,
                                        singleLine = true,
                                    )
                                }
                                // The same message slot carries both info and errors, and pinError
                                // picks the colour.
                                if (removalError.isNotBlank()) {
                                    Text(
                                        text = removalError,
                                        color = if (pinError) {
                                            androidx.compose.material3.MaterialTheme.colorScheme.error
                                        } else {
                                            Pine
                                        },
                                        style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                                    )
                                }
                                // Disabling the button while busy prevents a second email or
                                // uninstall launch before the first one returns.
                                Button(
                                    onClick = confirmRemoval,
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !removalBusy,
                                ) {
                                    Text(
                                        when {
                                            // The busy label takes priority over the mode labels.
                                            // The remaining cases follow the same order as the
                                            // headline.
                                            removalBusy -> "Working..."
                                            parentUninstallMode && parentEmailExtra.isNotBlank() -> "Send email and uninstall"
                                            parentUninstallMode -> "Uninstall Altania"
                                            childUninstallMode -> "Confirm and uninstall"
                                            else -> "Confirm removal"
                                        },
                                    )
                                }
                                // CLEAR_TOP brings back an existing MainActivity in the task
                                // instead of stacking a new one, and finish() drops this screen.
                                TextButton(
                                    onClick = {
                                        startActivity(
                                            Intent(
                                                this@RemoveAltaniaActivity,
                                                MainActivity::class.java,
                                            ).addFlags(
                                                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
                                            ),
                                        )
                                        finish()
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                ) {
                                    Text("Back to tablet")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun buildParentNotificationEmailIntent(app: AltaniaApplication, parentEmail: String): Intent? {
        // A blank address yields null rather than an intent with an empty mailto.
        if (parentEmail.isBlank()) return null
        val state = app.repository.state.value
        // The fallback is used when there is no active child or when its name is blank.
        val childName = state.activeChild?.name?.ifBlank { "Child tablet" } ?: "Child tablet"
        val familyName = state.householdName.ifBlank { "Altania household" }
        // Blank parts are dropped before joining. For example, a manufacturer of "Acme" with a
        // blank model gives "Acme", and if both are blank the result is "Android tablet".
        val tabletModel = listOf(Build.MANUFACTURER, Build.MODEL)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .ifBlank { "Android tablet" }
        // The body reads the repository's current state snapshot at the moment the button is
        // pressed.
        val body = buildString {
            appendLine("Altania uninstall was approved from the parent tools screen.")
            appendLine()
            appendLine("Household: $familyName")
            appendLine("Child profile: $childName")
            appendLine("Device: $tabletModel")
            appendLine()
            append("Altania will now hand off to Android's uninstall screen. The tablet keeps the child's other apps, photos, and personal data.")
        }
        // Uri.encode escapes characters in the address that are not valid in a URI. ACTION_SENDTO
        // with a mailto URI matches only email apps, and resolveActivity in confirmRemoval checks
        // that one exists.
        return Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${Uri.encode(parentEmail)}"))
            .putExtra(Intent.EXTRA_SUBJECT, "Altania uninstall approved for $childName")
            .putExtra(Intent.EXTRA_TEXT, body)
    }

    // Undoes every device-owner restriction; succeeds only once device ownership is gone.
    private fun releaseProtection(app: AltaniaApplication): Boolean {
        // Without the policy service, nothing is changed and the method reports failure.
        val devicePolicyManager = getSystemService(DevicePolicyManager::class.java) ?: return false
        val adminComponent = ComponentName(this, DeviceAdminReceiver::class.java)
        // This app's own package is excluded and duplicates are removed, and a missing active
        // child gives an empty array.
        val childSuspendedPackages = app.repository.state.value.activeChild?.appRules
            ?.map { it.packageName }
            ?.filter { it != packageName }
            ?.distinct()
            ?.toTypedArray()
            .orEmpty()

        // This flag is set before any policy call, so it stays set even if the release later
        // fails.
        app.repository.setParentToolsUnlocked(true)

        // Each step is wrapped in runCatching so that one throw, such as not being in lock task
        // mode, does not skip the remaining steps. Only the ownership check at the end decides the
        // result.
        runCatching { stopLockTask() }
        runCatching { devicePolicyManager.setStatusBarDisabled(adminComponent, false) }
        runCatching { devicePolicyManager.setLockTaskPackages(adminComponent, emptyArray()) }
        // This clears the preferred-activity entries this app set, such as a forced home screen.
        runCatching { devicePolicyManager.clearPackagePersistentPreferredActivities(adminComponent, packageName) }
        // The call is skipped when there are no packages to unsuspend.
        if (childSuspendedPackages.isNotEmpty()) {
            runCatching { devicePolicyManager.setPackagesSuspended(adminComponent, childSuspendedPackages, false) }
        }
        runCatching { devicePolicyManager.setUninstallBlocked(adminComponent, packageName, false) }
        // This swaps the protected home activity for the parent launcher component. DONT_KILL_APP
        // keeps this process, and this screen, alive during the change.
        runCatching {
            this.packageManager.setComponentEnabledSetting(
                ComponentName(this, ProtectedHomeActivity::class.java),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP,
            )
        }
        runCatching {
            this.packageManager.setComponentEnabledSetting(
                AltaniaAdmin.parentLauncherComponent(this),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP,
            )
        }
        // Clearing is attempted only while this app is still device owner.
        if (devicePolicyManager.isDeviceOwnerApp(packageName)) {
            runCatching { devicePolicyManager.clearDeviceOwnerApp(packageName) }
        }

        // Ownership is queried again rather than trusting the clear call, so a clear that threw or
        // had no effect returns false.
        return !devicePolicyManager.isDeviceOwnerApp(packageName)
    }
}
