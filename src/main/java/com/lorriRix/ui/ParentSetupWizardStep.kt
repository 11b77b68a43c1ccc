/*
 * Orders the setup wizard's steps, following the guide's five steps with reworded titles; only
 * COMPLETION has a null section.
 */
package com.lorriRix.ui

internal enum class ParentSetupWizardStep(
    val section: ParentSection?,
    val title: String,
) {
    DEVICE_SETUP(ParentSection.DEVICES, "Set up the child device"),
    HARDENING(ParentSection.HARDENING, "Set up the device hardening"),
    SCHEDULE(ParentSection.SCHEDULE, "Set the schedule"),
    APPS(ParentSection.APPS, "Review the app lanes"),
    YOUTUBE(ParentSection.YOUTUBE, "Review KidTube"),
    /**
     * Code that reads section must handle null for this step.
     */
    COMPLETION(null, "Setup complete"),
}
