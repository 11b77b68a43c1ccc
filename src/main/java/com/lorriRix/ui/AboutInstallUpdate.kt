/*
 * Calls installLatestUpdate with true, stores the returned snapshot in Compose state, then clears
 * the busy flag.
 */
package com.lorriRix.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.altania.updates.AltaniaAppUpdateManager
import com.altania.updates.AltaniaAppUpdateSnapshot

internal suspend fun aboutInstallUpdate(
    context: Context,
    updateSnapshot: MutableState<AltaniaAppUpdateSnapshot>,
    updateBusy: MutableState<Boolean>,
) {
    updateSnapshot.value = AltaniaAppUpdateManager.installLatestUpdate(context, true)
    // Not reached if the call throws.
    updateBusy.value = false
}
