/*
 * After setup completes, ensures the managed child link exists, forces a device inventory sync,
 * then triggers a device-control poll.
 */
package com.lorriRix.ui

import android.content.Context

import com.lorriRix.data.FamilyGuardRepository
import com.lorriRix.devicecontrol.ChildDeviceControlRuntime
import com.lorriRix.platform.HardeningInspector

internal suspend fun setupCompleteSync(repository: FamilyGuardRepository, context: Context) {
    // runCatching discards errors from every step instead of throwing them to the caller.
    runCatching {
        val currentState = repository.state.value
        // Only re-read the state when the managed child link had to be restored first.
        val syncedState = if (repository.hasStableManagedChildLink(currentState)) {
            currentState
        } else {
            repository.restoreManagedChildLinkIfNeeded()
            repository.state.value
        }
        repository.syncCurrentChildDeviceInventory(force = true)
        // The poll uses the synced state, a fresh hardening snapshot, usage access set to false,
        // and a setup-complete reason.
        ChildDeviceControlRuntime.pollIfNeeded(
        context = context,
        state = syncedState,
        hardeningSnapshot = HardeningInspector.inspect(context),
        usageAccessGranted = false,
        reason = "setup-complete",
        )
    }
}
