/*
 * Same steps as aboutCheckUpdates: the result of checkForUpdates with true replaces the snapshot
 * state, and only afterwards is the busy flag cleared.
 */
package com.lorriRix.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.altania.updates.AltaniaAppUpdateManager
import com.altania.updates.AltaniaAppUpdateSnapshot

internal suspend fun aboutCheckUpdatesAlt(
    context: Context,
    updateSnapshot: MutableState<AltaniaAppUpdateSnapshot>,
    updateBusy: MutableState<Boolean>,
) {
    updateSnapshot.value = AltaniaAppUpdateManager.checkForUpdates(
        context,
        true,
    )
    updateBusy.value = false
}
