/*
 * Defines the setup guide's five steps, each linking to a ParentSection with a heading and body
 * text. The bodies read as a sequence ("First", "Next", "Then", "Finally") in declaration order.
 */
package com.lorriRix.ui

internal enum class ParentSetupGuideStep(
    val section: ParentSection,
    val title: String,
    val body: String,
) {
    DEVICE_SETUP(
        ParentSection.DEVICES,
        "Set up the child device",
        "First, choose the child-device path. Recommended: full factory reset plus QR install for the stronger locked-down setup. Faster option: install Altania from the Play Store for the lighter app path.",
    ),
    /**
     * HARDENING comes second here, between device setup and schedule, while ParentSection declares
     * it last.
     */
    HARDENING(
        ParentSection.HARDENING,
        "Choose the protection level",
        "For maximum protection, there are a few Android settings Altania still needs your help to enable. This page shows what is already active and what still needs you to switch on.",
    ),
    SCHEDULE(
        ParentSection.SCHEDULE,
        "Set the schedule",
        "Next, build the weekly screen-time plan. Each window sets when reward apps can open and how much time can be used inside that window.",
    ),
    APPS(
        ParentSection.APPS,
        "Sort the apps into lanes",
        "Then review the installed apps. Tap each app tile and decide whether it should be always on, reward, chore, or blocked.",
    ),
    /**
     * The body text begins with "Finally", so this entry must stay last for the wording to hold.
     */
    YOUTUBE(
        ParentSection.YOUTUBE,
        "Set up KidTube",
        "Finally, organise safe channels and decide which videos are always on, reward-based, or chore-based inside KidTube.",
    ),
}
