package com.altania.provisioning

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.lorriRix.model.FamilyGuardState

@Composable
private fun SetupGatewayPlaceholder() {
    ProvisioningBrandedScreen(
        title = "Opening Altania",
        body = "Just a moment while the secure child setup opens.",
        showProgress = true,
        modifier = Modifier.fillMaxSize()
    )
}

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
 * The retry itself belongs to the caller; this screen only shows the prompt and passes the tap on.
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

/**
 * Tapping only calls onGrantPermissions; the caller makes the actual permission request.
 */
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
 * True when any one import signal is present: a pending setup draft, at least one child profile,
 * or finished onboarding. A state with none of these returns false.
 */
fun hasImportedManagedProvisioningState(state: FamilyGuardState): Boolean {
    return state.pendingSetupDraft != null ||
        state.childProfiles.isNotEmpty() ||
        state.onboardingComplete
}
