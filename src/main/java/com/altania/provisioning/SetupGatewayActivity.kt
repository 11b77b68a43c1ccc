/*
 * Routes a managed install into child setup through a small state machine. The step property, held
 * in Compose state, picks the screen, and continueHandoff moves it from OPENING to HOLDING,
 * RECOVERY or PERMISSIONS. Retry on the recovery screen calls continueHandoff again. The
 * permission request's callback leads to openChildSetup, which starts MainActivity with the
 * hand-off source and finishes this activity. hasImportedManagedProvisioningState is the test that
 * lets continueHandoff skip the import.
 */
package com.altania.provisioning

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import com.altania.AltaniaApplication
import com.altania.MainActivity
import com.lorriRix.model.FamilyGuardState
import com.lorriRix.ui.theme.AltaniaTheme
import kotlinx.coroutines.launch

/**
 * The managed hand-off's gateway: imports the family that the setup seed carries while the holding
 * screen shows (the recovery screen retries a failed fetch), asks for the tablet permissions, then opens
 * MainActivity's child setup.
 */
class SetupGatewayActivity : ComponentActivity() {
    /**
     * OPENING shows until continueHandoff's coroutine sets another step; nothing sets it back to
     * OPENING.
     */
    private enum class Step { OPENING, HOLDING, RECOVERY, PERMISSIONS }

    /**
     * Backed by mutableStateOf, so assignments from the coroutine recompose the when block in
     * setContent.
     */
    private var step by mutableStateOf(Step.OPENING)
    private val tabletPermissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.POST_NOTIFICATIONS,
    )
    /**
     * Registered during construction, as activity result launchers must be registered before the
     * activity starts. The callback ignores the grant results, so denied permissions still lead to
     * openChildSetup.
     */
    private val permissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { openChildSetup() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ManagedProvisioningSetup.captureProvisioningExtras(this, intent?.extras)
        setContent {
            AltaniaTheme {
                when (step) {
                    Step.OPENING -> SetupGatewayPlaceholder()
                    Step.HOLDING -> ManagedSetupHoldingScreen()
                    Step.RECOVERY -> ManagedSetupRecoveryScreen(onRetry = ::continueHandoff)
                    Step.PERMISSIONS -> ManagedSetupPermissionsScreen(
                        onGrantPermissions = { permissionRequest.launch(tabletPermissions) },
                    )
                }
            }
        }
        continueHandoff()
    }

    /**
     * Fetches and imports the seed when this install needs an imported family that the state lacks; a
     * seed that can't be had leaves the state alone and shows the recovery screen.
     */
    private fun continueHandoff() {
        // An unchecked cast: unlike ProvisioningSuccessActivity, this throws ClassCastException if
        // the application is not AltaniaApplication.
        val repository = (application as AltaniaApplication).repository
        lifecycleScope.launch {
            val state = repository.state.value
            // The import runs only when both hold. For example, a state with one child profile
            // goes straight to the permission check even when requiresImportedFamilyState is true.
            if (ManagedProvisioningSetup.requiresImportedFamilyState(this@SetupGatewayActivity, state) &&
                !hasImportedManagedProvisioningState(state)
            ) {
                step = Step.HOLDING
                val seed = ManagedProvisioningSetup.ensureSeedPayloadCached(this@SetupGatewayActivity)
                // A missing or blank setupPayloadBase64 sends the user to RECOVERY without trying
                // an import, because || short-circuits. A null result from importSeedIfNeeded is
                // treated as a failed import.
                if (seed?.setupPayloadBase64.isNullOrBlank() ||
                    ManagedProvisioningSetup.importSeedIfNeeded(this@SetupGatewayActivity, repository) == null
                ) {
                    step = Step.RECOVERY
                    // Returning skips the permission check, so only Retry resumes the flow.
                    return@launch
                }
            }
            // All three permissions must already be granted to skip the permission screen.
            if (tabletPermissions.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
                openChildSetup()
            } else {
                step = Step.PERMISSIONS
            }
        }
    }

    private fun openChildSetup() {
        // Passes the launching intent's hand-off extra on to MainActivity, or the label
        // "setup-gateway" when that extra is absent.
        val source = intent?.getStringExtra(ManagedProvisioningSetup.EXTRA_LOCAL_PROVISIONING_HANDOFF) ?: "setup-gateway"
        // With NEW_TASK and CLEAR_TOP, if MainActivity already sits in the target task, the
        // activities above it are cleared.
        startActivity(
            Intent(this, MainActivity::class.java)
                .putExtra(ManagedProvisioningSetup.EXTRA_LOCAL_PROVISIONING_HANDOFF, source)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        )
        setResult(RESULT_OK)
        finish()
    }
}

@Composable
private fun SetupGatewayPlaceholder() {
    ProvisioningBrandedScreen(
        title = "Opening Altania",
        body = "Just a moment while the secure child setup opens.",
        showProgress = true,
        modifier = Modifier.fillMaxSize()
    )
}

/**
 * This screen has no action, so the user waits here until continueHandoff moves to another step.
 */
@Composable
private fun ManagedSetupHoldingScreen() {
    ProvisioningBrandedScreen(
        title = "Finishing Altania setup",
        body = "This child tablet is completing the protected install handoff. If extra family data still needs importing, Altania will finish that now. Otherwise Altania will open the child-device 6-digit family code screen next.",
        showProgress = true,
        secondaryNote = "Android may still finish one last setup step before Altania opens the protected child setup."
    )
}

/**
 * Retry runs continueHandoff again, which re-reads the repository state and repeats the whole
 * check from the start.
 */
@Composable
private fun ManagedSetupRecoveryScreen(
    onRetry: () -> Unit
) {
    ProvisioningBrandedScreen(
        title = "Connecting this tablet to your family",
        body = "Altania is still waiting for the managed handoff to finish. Retry now, or stay online and let Android finish the protected install so Altania can open the child-device family code screen.",
        primaryActionLabel = "Retry managed handoff",
        onPrimaryAction = onRetry,
        secondaryNote = "If this kiosk install still needs imported family details, retry will fetch them. Otherwise Altania should move straight into the 6-digit link flow."
    )
}

@Composable
private fun ManagedSetupPermissionsScreen(
    onGrantPermissions: () -> Unit
) {
    ProvisioningBrandedScreen(
        title = "Allow tablet permissions",
        body = "Altania needs location and notifications on this tablet so find, locate, and parent prompts work correctly.",
        primaryActionLabel = "Allow permissions",
        onPrimaryAction = onGrantPermissions,
        secondaryNote = "After you approve these permissions, Altania will continue into the normal child setup."
    )
}

/**
 * Returns true when any one of three signals is present: a pending draft, at least one child
 * profile, or onboarding marked complete. For example, an empty profile list with
 * onboardingComplete true still counts as imported.
 */
fun hasImportedManagedProvisioningState(state: FamilyGuardState): Boolean {
    return state.pendingSetupDraft != null ||
        state.childProfiles.isNotEmpty() ||
        state.onboardingComplete
}
