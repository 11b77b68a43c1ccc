/*
 * Two theme modes, each carrying a display title and a subtitle string.
 */
package com.lorriRix.model

enum class AppThemeMode(val title: String, val subtitle: String) {
    DARK("Dark mode", "Lower glare with bright, high-contrast text"),
    LIGHT("Light mode", "Brighter surfaces with dark, readable text")
}
