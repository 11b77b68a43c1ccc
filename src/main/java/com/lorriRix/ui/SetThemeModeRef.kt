/*
 * Exposes the repository's theme setter as a one-argument function value that can be passed to UI
 * code.
 */
package com.lorriRix.ui

import com.lorriRix.data.FamilyGuardRepository
import com.lorriRix.model.AppThemeMode

internal class SetThemeModeRef(
    private val receiver: FamilyGuardRepository
) : Function1<AppThemeMode, Unit> {
    /**
     * Forwards the chosen theme to the repository; nothing is returned.
     */
    override operator fun invoke(mode: AppThemeMode) {
        receiver.setThemeMode(mode)
    }
}
