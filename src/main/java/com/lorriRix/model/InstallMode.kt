/*
 * Records how the app was installed, each with a display title and summary; STANDARD and
 * PLAY_STORE share one title, so only their summaries tell them apart.
 */
package com.lorriRix.model

enum class InstallMode(val title: String, val summary: String) {
    STANDARD(
        title = "App install",
        summary = "Altania was installed as a normal app and will guide permissions on the tablet."
    ),
    PLAY_STORE(
        title = "App install",
        summary = "Altania came from Google Play and should behave like the lighter app-install path."
    ),
    KIOSK(
        title = "QR lock-down",
        summary = "Altania was provisioned as the protected tablet shell and should keep the child inside the managed setup flow."
    )
}
