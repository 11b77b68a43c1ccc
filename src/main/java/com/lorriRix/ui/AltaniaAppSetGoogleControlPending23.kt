/*
 * Adapts the repository's setGoogleControlPending call into a two-argument function value, passing
 * the email and pending flag through unchanged.
 */
package com.lorriRix.ui

import com.lorriRix.data.FamilyGuardRepository

private class AltaniaAppSetGoogleControlPending23(
    private val receiver: FamilyGuardRepository
) : Function2<String, Boolean, Unit> {
    override operator fun invoke(accountEmail: String, pending: Boolean) {
        receiver.setGoogleControlPending(accountEmail, pending)
    }
}
