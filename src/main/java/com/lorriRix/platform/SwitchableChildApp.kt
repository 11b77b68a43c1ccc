/*
 * Holds a package name together with the label shown for it.
 */
package com.lorriRix.platform

internal data class SwitchableChildApp(
    val packageName: String,
    val label: String
)
