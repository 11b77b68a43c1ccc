/*
 * Lists the two child dashboard layouts, each pairing a title and a short description with its
 * default ThemePalettePreset.
 */
package com.lorriRix.model

enum class ChildDashboardLayout(
    val title: String,
    val supportingLabel: String,
    val defaultPalette: ThemePalettePreset
) {
    /**
     * Each constant names its palette directly, so the two layouts start with different presets.
     */
    SLEEK_DARK(
        title = "Sleek Dark",
        supportingLabel = "High-contrast control-room layout",
        defaultPalette = ThemePalettePreset.COBALT
    ),
    PLAYFUL_COLORFUL(
        title = "Playful Colorful",
        supportingLabel = "Bright, rounded, and kid-friendly",
        defaultPalette = ThemePalettePreset.BLOSSOM
    )
}
