package com.lorriRix.ui

/**
 * Returns null for every argument, whatever its type.
 */
object ChildDeviceScreenWaitingNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
