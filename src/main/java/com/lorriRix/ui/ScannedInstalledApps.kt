/*
 * Scans installed apps using the application context of the newest Context held in the Compose
 * State.
 */
package com.lorriRix.ui

import android.content.Context
import androidx.compose.runtime.State
import com.lorriRix.model.InstalledApp
import com.lorriRix.platform.InstalledAppScanner

fun scannedInstalledApps(latestContext: State<Context>): List<InstalledApp> =
    InstalledAppScanner.scan(latestContext.value.applicationContext)
