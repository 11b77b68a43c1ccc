/*
 * Maps a free-form chore icon key to one of ten fixed options, each pairing a display label, a
 * glyph and an accent color. Every lookup goes through a map built once from the option list. The
 * key is trimmed and lowercased before matching, and anything still unmatched resolves to the
 * "task" option. The resolved option's glyph then selects a rounded Material icon vector.
 */
package com.lorriRix.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.material.icons.rounded.Bed
import androidx.compose.material.icons.rounded.CleaningServices
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.LocalLaundryService
import androidx.compose.material.icons.rounded.Pets
import androidx.compose.material.icons.rounded.Restaurant
import androidx.compose.material.icons.rounded.School
import androidx.compose.material.icons.rounded.TaskAlt
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import java.util.Locale

val choreIconOptions: List<ChoreIconOption> = listOf(
    ChoreIconOption("task", "General", ChoreIconGlyph.TASK, Color(0xFFE0A325)),
    ChoreIconOption("bedroom", "Bedroom", ChoreIconGlyph.BED, Color(0xFFF27A65)),
    ChoreIconOption("bins", "Bins", ChoreIconGlyph.DELETE, Color(0xFFE76F51)),
    ChoreIconOption("reading", "Reading", ChoreIconGlyph.BOOK, Color(0xFF5B7CFA)),
    ChoreIconOption("homework", "Homework", ChoreIconGlyph.SCHOOL, Color(0xFF2EAC77)),
    ChoreIconOption("cleaning", "Cleaning", ChoreIconGlyph.CLEANING, Color(0xFF2CA6A4)),
    ChoreIconOption("kitchen", "Kitchen", ChoreIconGlyph.KITCHEN, Color(0xFFF29C52)),
    ChoreIconOption("laundry", "Laundry", ChoreIconGlyph.LAUNDRY, Color(0xFF4A78D1)),
    ChoreIconOption("pets", "Pets", ChoreIconGlyph.PETS, Color(0xFFA96C45)),
    ChoreIconOption("home", "Home", ChoreIconGlyph.HOME, Color(0xFF4B8B68))
)

/**
 * Keys in choreIconOptions must be unique, because associateBy keeps only the last option for a
 * repeated key.
 */
private val choreIconOptionsByKey = choreIconOptions.associateBy(ChoreIconOption::key)

// Unknown keys fall back to the general "task" option.
fun choreIconOptionFor(key: String): ChoreIconOption {
    // For example, "  Bins " becomes "bins" and matches, while "garage" fails containsKey and
    // turns into null.
    val normalized = key
        .trim()
        .lowercase(Locale.ROOT)
        .takeIf(choreIconOptionsByKey::containsKey)
    // getValue throws if the key is missing, so the "task" entry must stay in choreIconOptions.
    return choreIconOptionsByKey.getValue(normalized ?: "task")
}

/**
 * Gives the canonical stored key, so " Pets" yields "pets" and an unknown key yields "task".
 */
fun resolveChoreIconKey(key: String): String = choreIconOptionFor(key).key

@Composable
fun choreIconVectorFor(key: String): ImageVector {
    // The when has no else branch, so each glyph value needs its own entry here.
    return when (choreIconOptionFor(key).glyph) {
        ChoreIconGlyph.TASK -> Icons.Rounded.TaskAlt
        ChoreIconGlyph.BED -> Icons.Rounded.Bed
        ChoreIconGlyph.DELETE -> Icons.Rounded.Delete
        ChoreIconGlyph.BOOK -> Icons.AutoMirrored.Rounded.MenuBook
        ChoreIconGlyph.SCHOOL -> Icons.Rounded.School
        ChoreIconGlyph.CLEANING -> Icons.Rounded.CleaningServices
        ChoreIconGlyph.KITCHEN -> Icons.Rounded.Restaurant
        ChoreIconGlyph.LAUNDRY -> Icons.Rounded.LocalLaundryService
        ChoreIconGlyph.PETS -> Icons.Rounded.Pets
        ChoreIconGlyph.HOME -> Icons.Rounded.Home
    }
}
