/*
 * Filter choices for app lanes, each with a display label.
 */
package com.lorriRix.ui

internal enum class AppLaneFilter(val label: String) {
    ALL("All"),
    REWARD("Reward"),
    CHORE("Chore"),
    ALWAYS_ON("Always on"),
    BLOCKED("Blocked")
}
