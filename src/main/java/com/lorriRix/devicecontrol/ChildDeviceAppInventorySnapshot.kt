/*
 * Pairs a capture time in milliseconds with a list of installed apps.
 */
package com.lorriRix.devicecontrol

import com.lorriRix.model.InstalledApp

data class ChildDeviceAppInventorySnapshot(
    val capturedAtMs: Long = 0L,
    val apps: List<InstalledApp> = emptyList()
)
