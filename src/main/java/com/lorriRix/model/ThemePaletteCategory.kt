/*
 * Groups theme palettes into three categories, each with a short label and a supporting line for
 * display.
 */
package com.lorriRix.model

enum class ThemePaletteCategory(
    val label: String,
    val supportingLabel: String
) {
    BLUE_LED(
        label = "Boys",
        supportingLabel = "Blue-led favourites"
    ),
    PINK_LED(
        label = "Girls",
        supportingLabel = "Pink-led favourites"
    ),
    NEUTRAL(
        label = "Neutral",
        supportingLabel = "Balanced for any style"
    )
}
