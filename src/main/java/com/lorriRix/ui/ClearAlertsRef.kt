/*
 * Binds clearAlerts to one repository as a function object, passable wherever a () -> Unit fits.
 */
package com.lorriRix.ui

import com.lorriRix.data.FamilyGuardRepository

internal class ClearAlertsRef(
    private val receiver: FamilyGuardRepository
) : Function0<Unit> {
    /**
     * Each invocation clears alerts through the repository; it takes no input.
     */
    override operator fun invoke() {
        receiver.clearAlerts()
    }
}
