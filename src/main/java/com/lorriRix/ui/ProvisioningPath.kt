/*
 * Defines two setup routes, each carrying its own title, badge, summary and list of highlight
 * lines as display text.
 */
package com.lorriRix.ui

internal enum class ProvisioningPath(
    val title: String,
    val badge: String,
    val summary: String,
    val highlights: List<String>,
) {
    /**
     * Route whose text points to starting on the parent phone with a quicker on-device first pass.
     */
    ON_DEVICE(
        title = "Parent Device",
        badge = "Fast start",
        summary = "Start on the parent phone first, then use the lighter on-device path.",
        highlights = listOf(
            "Best when you want to start family setup on the parent phone first.",
            "Keeps the first pass simple and quick.",
            "You can still upgrade the tablet later if needed.",
        ),
    ),
    /**
     * Route whose text points to the website and a child-tablet QR setup, once the parent phone is
     * ready.
     */
    PC_LINK(
        title = "Child Device",
        badge = "Stronger path",
        summary = "Use the website after the parent phone is ready for the stronger tablet path.",
        highlights = listOf(
            "Best route for the locked-down child-tablet QR setup.",
            "Use this when you want the stronger dedicated-device path.",
            "Can be run again later to refresh or upgrade a tablet.",
        ),
    ),
}
