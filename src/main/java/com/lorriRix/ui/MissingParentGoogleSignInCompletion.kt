/*
 * Finishes a Google sign-in started on a child device whose parent link is missing, then tries to
 * restore that link. It turns the activity result into a signed-in user and gets an ID token. It
 * then loads the family bootstrap, chooses which family should be active and syncs it into the
 * repository. If the refreshed state has a device id, a parent PIN of at least four characters and
 * at least one child, the device is registered with both the bootstrap client and the realtime
 * registry. Exceptions become a message in recoveryError, and signInBusy is always cleared.
 */
package com.lorriRix.ui

import android.content.Context
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.lorriRix.data.FamilyGuardRepository
import com.lorriRix.model.toSetupChildDraft
import com.altania.auth.AltaniaFamilyBootstrapClient
import com.altania.auth.AltaniaRealtimeDeviceRegistry
import com.altania.auth.AltaniaGoogleAuth
import com.altania.provisioning.ManagedProvisioningSetup

suspend fun missingParentGoogleSignInCompletion(
    context: Context,
    result: ActivityResult,
    repository: FamilyGuardRepository,
    recoveryError: MutableState<String>,
    signInBusy: MutableState<Boolean>
) {
    try {
        // Both the result's data and its result code are passed on, and any failure here falls
        // through to the catch below.
        val completedUser = AltaniaGoogleAuth.completeSignInFromIntent(
            context,
            result.data,
            result.resultCode
        )
        val signedInEmail = completedUser.email.trim()
        // error() throws an IllegalStateException, so the catch shows this text to the user.
        if (signedInEmail.isBlank()) {
            error("Google sign-in did not return a usable email.")
        }
        // The same token is reused for the bootstrap fetch and the child registry sync.
        val idToken = AltaniaGoogleAuth.currentIdToken(forceRefresh = true)
        val resolvedBootstrap =
            repository.withPendingGoogleControl(signedInEmail, parentManaged = true) {
                repository.bootstrapPayload(idToken)
            }
        // This snapshot is taken before syncManagedBootstrap runs, so matching uses the device's
        // earlier family and household name.
        val current = repository.state.value
        // Prefer the active family, then a household-name match, then the first family.
        val matchedFamilyId = resolvedBootstrap.families.firstOrNull {
            it.id == current.activeFamilyId
        }?.id ?: resolvedBootstrap.families.firstOrNull {
            current.householdName.isNotBlank() &&
                it.householdName.trim().equals(current.householdName.trim(), ignoreCase = true)
        }?.id ?: resolvedBootstrap.families.firstOrNull()?.id.orEmpty()
        // Example: the payload's active family is "f2" and the local active family "f1" is in its
        // list, so the copy uses "f1".
        val reconciledBootstrap = if (
            matchedFamilyId.isNotBlank() &&
            resolvedBootstrap.activeFamilyId != matchedFamilyId
        ) {
            resolvedBootstrap.copy(activeFamilyId = matchedFamilyId)
        } else {
            resolvedBootstrap
        }
        // A payload with neither families nor devices is never synced, but link restoration still
        // runs below.
        val hasUsableBootstrap =
            reconciledBootstrap.families.isNotEmpty() ||
                reconciledBootstrap.devices.isNotEmpty()
        if (hasUsableBootstrap) {
            repository.syncManagedBootstrap(reconciledBootstrap)
            // State is read again because the sync has just changed it.
            val refreshed = repository.state.value
            val seed = ManagedProvisioningSetup.readSeed(context)
            // The repository's device id is used first and the provisioning seed second, and the
            // trim is applied after the fallback.
            val deviceId = refreshed.backendDeviceId
                .ifBlank { seed?.deviceId.orEmpty() }
                .trim()
            if (deviceId.isNotBlank() && refreshed.parentPin.length >= 4 && refreshed.childProfiles.isNotEmpty()) {
                // The guard above ensures childProfiles is not empty, so first() cannot throw
                // here.
                val primaryChild = refreshed.activeChild ?: refreshed.childProfiles.first()
                AltaniaFamilyBootstrapClient.syncChildDeviceRegistry(
                    idToken = idToken,
                    deviceId = deviceId,
                    familyId = refreshed.activeFamilyId.ifBlank {
                        // The bootstrap client falls back to the payload's family, then to
                        // "default", while the realtime registry call below uses only "default".
                        reconciledBootstrap.activeFamilyId.ifBlank { "default" }
                    },
                    householdName = refreshed.householdName.ifBlank {
                        refreshed.pairingState.linkedHouseholdName
                    },
                    parentName = refreshed.parentName,
                    parentGuardianTwoName = refreshed.parentGuardianTwoName,
                    parentPin = refreshed.parentPin,
                    childName = primaryChild.name,
                    childDateOfBirthIso = primaryChild.dateOfBirthIso,
                    ageBand = primaryChild.ageBand,
                    assignedChildren = refreshed.childProfiles.map { child ->
                        child.toSetupChildDraft()
                            .copy(selected = true)
                    },
                    deviceLabel = seed?.deviceLabel?.ifBlank { null } ?: "Android child device",
                    appInventory = refreshed.installedApps,
                    installMode = refreshed.installMode.name,
                    deviceOwnerEnabled = refreshed.protectionState.deviceOwnerEnabled,
                    provisioningStatus = "setup-complete"
                )
                AltaniaRealtimeDeviceRegistry.registerCurrentChildDevice(
                    context = context,
                    deviceId = deviceId,
                    familyId = refreshed.activeFamilyId.ifBlank { "default" },
                    householdName = refreshed.householdName,
                    parentName = refreshed.parentName,
                    parentGuardianTwoName = refreshed.parentGuardianTwoName,
                    parentPin = refreshed.parentPin,
                    childName = primaryChild.name,
                    childDateOfBirthIso = primaryChild.dateOfBirthIso,
                    ageBand = primaryChild.ageBand,
                    deviceLabel = seed?.deviceLabel.orEmpty(),
                    installMode = refreshed.installMode.name,
                )
            }
        }
        // This runs whether or not a usable bootstrap was found, and a false result sets a message
        // without throwing.
        val linkRestored = repository.restoreManagedChildLinkIfNeeded()
        if (!linkRestored) {
            recoveryError.value =
                "Google sign-in completed, but Altania still could not reconnect the parent link for this child device."
        }
    } catch (error: Exception) {
        recoveryError.value =
            error.message?.takeIf { it.isNotBlank() }
                ?: "Google sign-in did not finish cleanly. Try again."
    } finally {
        // Runs after success, caught failure or cancellation, so the busy flag never stays set.
        signInBusy.value = false
    }
}
