/*
 * Result stating whether a managed app may be uninstalled, plus message.
 */
package com.lorriRix.platform

data class ManagedAppUninstallAvailability(
    val allowed: Boolean,
    val message: String = ""
)
