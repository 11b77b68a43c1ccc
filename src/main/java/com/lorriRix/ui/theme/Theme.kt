package com.lorriRix.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import com.lorriRix.model.AppThemeMode
import com.lorriRix.model.ThemePalettePreset

/**
 * The ten colour roles of one palette preset (see paletteForPreset in Color.kt).
 */
data class FamilyGuardPalette(
    val mist: Color,
    val cloud: Color,
    val pine: Color,
    val emerald: Color,
    val spruce: Color,
    val gold: Color,
    val coral: Color,
    val slate: Color,
    val ink: Color,
    val snow: Color,
)

/**
 * Provides the preset's palette to LocalFamilyGuardPalette and a Material colour scheme built from it,
 * dark or light as the theme mode says.
 */
@Composable
fun AltaniaTheme(
    palette: ThemePalettePreset = ThemePalettePreset.SKY,
    themeMode: AppThemeMode = AppThemeMode.LIGHT,
    content: @Composable () -> Unit,
) {
    val colors = paletteForPreset(palette)
    val colorScheme = when (themeMode) {
        AppThemeMode.DARK -> darkColorScheme(
            primary = colors.emerald,
            onPrimary = colors.ink,
            secondary = colors.gold,
            onSecondary = colors.ink,
            tertiary = colors.coral,
            background = Color(0xFF15171C),
            onBackground = colors.snow,
            surface = Color(0xFF1F2229),
            onSurface = colors.snow,
            onSurfaceVariant = colors.cloud,
        )
        AppThemeMode.LIGHT -> lightColorScheme(
            primary = colors.pine,
            onPrimary = colors.snow,
            secondary = colors.coral,
            onSecondary = colors.ink,
            tertiary = colors.gold,
            background = colors.mist,
            onBackground = colors.ink,
            surface = colors.snow,
            onSurface = colors.ink,
            surfaceVariant = colors.cloud,
            onSurfaceVariant = colors.slate,
        )
    }
    CompositionLocalProvider(LocalFamilyGuardPalette provides colors) {
        MaterialTheme(colorScheme = colorScheme, content = content)
    }
}
