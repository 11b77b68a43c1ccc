/*
 * Describes one app: package name, label, Base64 icon text and system-app flag.
 */
package com.lorriRix.model

data class InstalledApp(
    val packageName: String = "",
    val label: String = "",
    val iconBase64: String = "",
    val isSystemApp: Boolean = false,
)
