/*
 * Builds ten fixed colour palettes, each a FamilyGuardPalette filled with the same ten named
 * slots, and maps every ThemePalettePreset to one of them through paletteForPreset. The chosen
 * palette reaches composables through LocalFamilyGuardPalette, whose default is the SKY palette.
 * The top-level getters such as Mist and Ink read one slot from whatever palette is current at the
 * call site. A caller must provide a different palette to the composition local higher in the tree
 * for any preset other than SKY to take effect.
 */
package com.lorriRix.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import com.lorriRix.model.ThemePalettePreset

/**
 * Besides backing the SKY preset, this instance is what every getter below returns when no
 * provider of LocalFamilyGuardPalette sits above the caller.
 */
private val SkyPalette = FamilyGuardPalette(
    mist = Color(0xFFF7FAFF),
    cloud = Color(0xFFE7EFFC),
    pine = Color(0xFF5D74A8),
    emerald = Color(0xFF9CC3FF),
    spruce = Color(0xFF31456D),
    gold = Color(0xFFF8C7DA),
    coral = Color(0xFFE9A9C2),
    slate = Color(0xFF6B7899),
    ink = Color(0xFF24324D),
    snow = Color(0xFFFFFCFF)
)

/**
 * This palette and the ones after it fill the same ten slots as Sky with their own values. Each is
 * a single private object, so every lookup of its preset gets this same instance.
 */
private val OceanPalette = FamilyGuardPalette(
    mist = Color(0xFFF3FAFF),
    cloud = Color(0xFFDDEFFF),
    pine = Color(0xFF3E74A5),
    emerald = Color(0xFF7CC7F5),
    spruce = Color(0xFF204562),
    gold = Color(0xFFBFE6F8),
    coral = Color(0xFF90C7EA),
    slate = Color(0xFF69859F),
    ink = Color(0xFF223646),
    snow = Color(0xFFFCFEFF)
)

private val CobaltPalette = FamilyGuardPalette(
    mist = Color(0xFFF4F7FF),
    cloud = Color(0xFFE3E9FF),
    pine = Color(0xFF546FBF),
    emerald = Color(0xFF94B0FF),
    spruce = Color(0xFF2F427A),
    gold = Color(0xFFC8D8FF),
    coral = Color(0xFF92A9F2),
    slate = Color(0xFF6B77A6),
    ink = Color(0xFF222C4D),
    snow = Color(0xFFFFFCFF)
)

private val DenimPalette = FamilyGuardPalette(
    mist = Color(0xFFF6F8FC),
    cloud = Color(0xFFE4EAF4),
    pine = Color(0xFF5E6F94),
    emerald = Color(0xFFA8BDE2),
    spruce = Color(0xFF36445F),
    gold = Color(0xFFD8E3F3),
    coral = Color(0xFFBDCEE9),
    slate = Color(0xFF717F98),
    ink = Color(0xFF273144),
    snow = Color(0xFFFDFEFF)
)

private val BlossomPalette = FamilyGuardPalette(
    mist = Color(0xFFFFF8FC),
    cloud = Color(0xFFFDE8F1),
    pine = Color(0xFFA96A91),
    emerald = Color(0xFFF5B7D3),
    spruce = Color(0xFF6C3A57),
    gold = Color(0xFFFAD7E6),
    coral = Color(0xFFE9A2C1),
    slate = Color(0xFF936B7E),
    ink = Color(0xFF43283B),
    snow = Color(0xFFFFFDFE)
)

private val RosePalette = FamilyGuardPalette(
    mist = Color(0xFFFFF7FA),
    cloud = Color(0xFFF8E4EC),
    pine = Color(0xFFB06A80),
    emerald = Color(0xFFF2B5C6),
    spruce = Color(0xFF6A394C),
    gold = Color(0xFFF9D5E0),
    coral = Color(0xFFE999AD),
    slate = Color(0xFF946B79),
    ink = Color(0xFF4A2837),
    snow = Color(0xFFFFFDFE)
)

private val PeachPalette = FamilyGuardPalette(
    mist = Color(0xFFFFF9F6),
    cloud = Color(0xFFFFE9DD),
    pine = Color(0xFFB87A6B),
    emerald = Color(0xFFF6C2AD),
    spruce = Color(0xFF73473B),
    gold = Color(0xFFF8D7C6),
    coral = Color(0xFFEBA487),
    slate = Color(0xFF9D7467),
    ink = Color(0xFF4C312D),
    snow = Color(0xFFFFFDFC)
)

private val SagePalette = FamilyGuardPalette(
    mist = Color(0xFFF7FAF7),
    cloud = Color(0xFFE6EFE6),
    pine = Color(0xFF6C8A76),
    emerald = Color(0xFFAFD0B5),
    spruce = Color(0xFF405447),
    gold = Color(0xFFD9E7CC),
    coral = Color(0xFFC0D3B4),
    slate = Color(0xFF77897B),
    ink = Color(0xFF2D3B31),
    snow = Color(0xFFFEFFFD)
)

private val SandPalette = FamilyGuardPalette(
    mist = Color(0xFFFBFAF6),
    cloud = Color(0xFFEFE9DD),
    pine = Color(0xFFA08762),
    emerald = Color(0xFFD8C3A1),
    spruce = Color(0xFF6B583B),
    gold = Color(0xFFF0DFC6),
    coral = Color(0xFFCEB38E),
    slate = Color(0xFF8C7D69),
    ink = Color(0xFF40352A),
    snow = Color(0xFFFFFEFC)
)

private val LilacPalette = FamilyGuardPalette(
    mist = Color(0xFFFAF8FF),
    cloud = Color(0xFFECE5F8),
    pine = Color(0xFF8973B5),
    emerald = Color(0xFFC6B6E8),
    spruce = Color(0xFF56446E),
    gold = Color(0xFFE2D6F5),
    coral = Color(0xFFBDA8DE),
    slate = Color(0xFF87789D),
    ink = Color(0xFF382E48),
    snow = Color(0xFFFEFCFF)
)

/**
 * The lambda runs only when no value has been provided above the reader, giving SKY. Because it is
 * a static local, providing a new palette recomposes the whole subtree under the provider, not
 * just the places that read it.
 */
val LocalFamilyGuardPalette = staticCompositionLocalOf { paletteForPreset(ThemePalettePreset.SKY) }

/**
 * The when has no else branch, so it must cover every enum constant. Adding a preset to
 * ThemePalettePreset will not compile until it is mapped here. For example,
 * ThemePalettePreset.ROSE returns RosePalette.
 */
fun paletteForPreset(preset: ThemePalettePreset): FamilyGuardPalette = when (preset) {
    ThemePalettePreset.SKY -> SkyPalette
    ThemePalettePreset.OCEAN -> OceanPalette
    ThemePalettePreset.COBALT -> CobaltPalette
    ThemePalettePreset.DENIM -> DenimPalette
    ThemePalettePreset.BLOSSOM -> BlossomPalette
    ThemePalettePreset.ROSE -> RosePalette
    ThemePalettePreset.PEACH -> PeachPalette
    ThemePalettePreset.SAGE -> SagePalette
    ThemePalettePreset.SAND -> SandPalette
    ThemePalettePreset.LILAC -> LilacPalette
}

val Mist: Color
    @Composable
    get() = LocalFamilyGuardPalette.current.mist

val Cloud: Color
    @Composable
    get() = LocalFamilyGuardPalette.current.cloud

val Pine: Color
    @Composable
    get() = LocalFamilyGuardPalette.current.pine

val Emerald: Color
    @Composable
    get() = LocalFamilyGuardPalette.current.emerald

val Spruce: Color
    @Composable
    get() = LocalFamilyGuardPalette.current.spruce

val Gold: Color
    @Composable
    get() = LocalFamilyGuardPalette.current.gold

val Coral: Color
    @Composable
    get() = LocalFamilyGuardPalette.current.coral

val Slate: Color
    @Composable
    get() = LocalFamilyGuardPalette.current.slate

val Ink: Color
    @Composable
    get() = LocalFamilyGuardPalette.current.ink

/**
 * Snow is the last of the ten slot getters and follows the same per-access lookup, so it too falls
 * back to SkyPalette.snow when nothing is provided.
 */
val Snow: Color
    @Composable
    get() = LocalFamilyGuardPalette.current.snow
