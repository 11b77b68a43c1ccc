package com.lorriRix.ui

import com.lorriRix.data.FamilyGuardRepository
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Callable bound to one repository; invoking it calls setGoogleControlPending with the same String
 * and Boolean.
 */
internal class SetGoogleControlPendingRef(
  receiver: FamilyGuardRepository,
) : Function2<String, Boolean, Unit>,
  FunctionReferenceImpl(
  2,
  receiver,
  FamilyGuardRepository::class.java,
  "setGoogleControlPending",
  "setGoogleControlPending(Ljava/lang/String;Z)V",
  0,
  ) {
  override fun invoke(p1: String, p2: Boolean) {
    (receiver as FamilyGuardRepository).setGoogleControlPending(p1, p2)
  }
}
