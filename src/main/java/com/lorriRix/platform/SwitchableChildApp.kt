package com.lorriRix.platform

/**
 * Pairs an app's package name with its display label.
 */
private data class SwitchableChildApp(
    val packageName: String,
    val label: String
)
