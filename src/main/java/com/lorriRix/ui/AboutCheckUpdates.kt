/*
 * Stores the update check result (flag true) in Compose state, then clears the busy flag.
 */
package com.lorriRix.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.altania.updates.AltaniaAppUpdateManager
import com.altania.updates.AltaniaAppUpdateSnapshot

internal suspend fun aboutCheckUpdates(
    context: Context,
    updateSnapshot: MutableState<AltaniaAppUpdateSnapshot>,
    updateBusy: MutableState<Boolean>,
) {
    updateSnapshot.value = AltaniaAppUpdateManager.checkForUpdates(context, true)
    // Skipped if the check throws, leaving updateBusy unchanged.
    updateBusy.value = false
}
