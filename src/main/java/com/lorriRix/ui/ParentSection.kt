/*
 * Lists the parent screen's sections, each pairing a display title with a rounded Material icon;
 * the guide and wizard step enums point at these entries.
 */
package com.lorriRix.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AppBlocking
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Diversity3
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.QueryStats
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material.icons.rounded.SmartDisplay
import androidx.compose.material.icons.rounded.TaskAlt
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order fixes each entry's ordinal and the order of entries, so reordering changes any
 * iteration over sections.
 */
internal enum class ParentSection(
    val title: String,
    val icon: ImageVector,
) {
    OVERVIEW("Overview", Icons.Rounded.Diversity3),
    ABOUT("About & updates", Icons.Rounded.Info),
    USAGE("Usage", Icons.Rounded.QueryStats),
    DEVICES("Devices", Icons.Rounded.Search),
    SCHEDULE("Schedule", Icons.Rounded.CheckCircle),
    APPS("Apps", Icons.Rounded.AppBlocking),
    CHORES("Chores", Icons.Rounded.TaskAlt),
    /**
     * The title shown here, "KidTube", differs from the constant name.
     */
    YOUTUBE("KidTube", Icons.Rounded.SmartDisplay),
    HARDENING("Hardening", Icons.Rounded.Security),
}
