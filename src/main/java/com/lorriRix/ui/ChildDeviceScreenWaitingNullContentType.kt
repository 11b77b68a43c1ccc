/*
 * Same as LazyColumn's default contentType: all items share the null type.
 */
package com.lorriRix.ui

/**
 * Returns null for every argument, whatever its type.
 */
object ChildDeviceScreenWaitingNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
