/*
 * Bundles household and guardian names, theme palette, child profiles and export time, defaulting
 * to empty text, SKY and 0L.
 */
package com.lorriRix.model

data class PairingSnapshot(
    val householdName: String = "",
    val parentName: String = "",
    val parentGuardianTwoName: String = "",
    val themePalette: ThemePalettePreset = ThemePalettePreset.SKY,
    val childProfiles: List<ChildProfile> = emptyList(),
    val exportedAt: Long = 0L,
)
