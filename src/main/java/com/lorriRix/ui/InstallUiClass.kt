/*
 * Two install-related UI categories, each carrying a human-readable display label.
 */
package com.lorriRix.ui

internal enum class InstallUiClass(val label: String) {
    QR_LOCKDOWN("QR lock-down"),
    APP_INSTALL("App install")
}
