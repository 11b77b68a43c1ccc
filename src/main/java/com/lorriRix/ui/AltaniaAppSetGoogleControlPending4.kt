/*
 * Wraps a FamilyGuardRepository so that its setGoogleControlPending call can be passed around as a
 * (String, Boolean) function.
 */
package com.lorriRix.ui

import com.lorriRix.data.FamilyGuardRepository

private class AltaniaAppSetGoogleControlPending4(
    private val receiver: FamilyGuardRepository
) : Function2<String, Boolean, Unit> {
    override operator fun invoke(accountEmail: String, pending: Boolean) {
        receiver.setGoogleControlPending(accountEmail, pending)
    }
}
