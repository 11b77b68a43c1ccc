/*
 * Same steps as aboutInstallUpdate: the snapshot from installLatestUpdate with true replaces the
 * state, and the busy flag is cleared only after that returns.
 */
package com.lorriRix.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.altania.updates.AltaniaAppUpdateManager
import com.altania.updates.AltaniaAppUpdateSnapshot

internal suspend fun aboutInstallUpdateAlt(
    context: Context,
    updateSnapshot: MutableState<AltaniaAppUpdateSnapshot>,
    updateBusy: MutableState<Boolean>,
) {
    updateSnapshot.value = AltaniaAppUpdateManager.installLatestUpdate(
        context,
        true,
    )
    updateBusy.value = false
}
