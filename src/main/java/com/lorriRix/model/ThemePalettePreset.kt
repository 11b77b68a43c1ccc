/*
 * Lists ten palette presets, each with a display title, a subtitle and the ThemePaletteCategory it
 * belongs to.
 */
package com.lorriRix.model

/**
 * Kotlin's values() and entries return constants in declaration order, so reordering them changes
 * any list built from this enum.
 */
enum class ThemePalettePreset(
    val title: String,
    val category: ThemePaletteCategory,
    val subtitle: String
) {
    /**
     * BLUE_LED has four presets: SKY, OCEAN, COBALT and DENIM.
     */
    SKY(
        title = "Sky",
        category = ThemePaletteCategory.BLUE_LED,
        subtitle = "Soft and airy"
    ),
    OCEAN(
        title = "Ocean",
        category = ThemePaletteCategory.BLUE_LED,
        subtitle = "Fresh and bright"
    ),
    COBALT(
        title = "Cobalt",
        category = ThemePaletteCategory.BLUE_LED,
        subtitle = "Deeper and punchier"
    ),
    DENIM(
        title = "Denim",
        category = ThemePaletteCategory.BLUE_LED,
        subtitle = "Calm and classic"
    ),
    /**
     * PINK_LED has three presets: BLOSSOM, ROSE and PEACH.
     */
    BLOSSOM(
        title = "Blossom",
        category = ThemePaletteCategory.PINK_LED,
        subtitle = "Light and playful"
    ),
    ROSE(
        title = "Rose",
        category = ThemePaletteCategory.PINK_LED,
        subtitle = "Warm and gentle"
    ),
    PEACH(
        title = "Peach",
        category = ThemePaletteCategory.PINK_LED,
        subtitle = "Sunny and soft"
    ),
    /**
     * NEUTRAL has three presets: SAGE, SAND and LILAC.
     */
    SAGE(
        title = "Sage",
        category = ThemePaletteCategory.NEUTRAL,
        subtitle = "Natural and calm"
    ),
    SAND(
        title = "Sand",
        category = ThemePaletteCategory.NEUTRAL,
        subtitle = "Warm and minimal"
    ),
    LILAC(
        title = "Lilac",
        category = ThemePaletteCategory.NEUTRAL,
        subtitle = "Soft with a twist"
    );
}
