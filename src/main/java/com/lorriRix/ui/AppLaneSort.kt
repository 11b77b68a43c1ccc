/*
 * Sort orders for app lanes: by name, or with one category first.
 */
package com.lorriRix.ui

internal enum class AppLaneSort(val label: String) {
    NAME_ASC("Name A-Z"),
    NAME_DESC("Name Z-A"),
    REWARD_FIRST("Reward first"),
    CHORE_FIRST("Chore first"),
    ALWAYS_ON_FIRST("Always on first"),
    BLOCKED_FIRST("Blocked first")
}
