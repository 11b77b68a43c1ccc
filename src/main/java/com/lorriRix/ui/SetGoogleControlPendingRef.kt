/*
 * Exposes repository.setGoogleControlPending as a (String, Boolean) -> Unit function value,
 * passing both arguments through unchanged.
 */
package com.lorriRix.ui

import com.lorriRix.data.FamilyGuardRepository

internal class SetGoogleControlPendingRef(
  private val receiver: FamilyGuardRepository,
) : Function2<String, Boolean, Unit> {
  override fun invoke(accountEmail: String, pending: Boolean) {
    receiver.setGoogleControlPending(accountEmail, pending)
  }
}
