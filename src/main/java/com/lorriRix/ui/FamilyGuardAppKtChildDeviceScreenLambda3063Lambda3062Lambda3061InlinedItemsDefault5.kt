package com.lorriRix.ui

/**
 * Returns null for every argument, whatever its type.
 */
object FamilyGuardAppKtChildDeviceScreenLambda3063Lambda3062Lambda3061InlinedItemsDefault5 : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
