/*
 * Child dashboard layouts, each pairing a title with a short subtitle that describes its look.
 */
package com.lorriRix.ui

internal enum class ChildDashboardVariant(val title: String, val subtitle: String) {
    SLEEK(
        title = "Sleek dashboard",
        subtitle = "Dark control-room layout with clear columns."
    ),
    PLAYFUL(
        title = "Playful dashboard",
        subtitle = "Bright card wall with softer, kid-first cues."
    )
}
