/*
 * Matches LazyColumn's default contentType, which also gives null for every item.
 */
package com.lorriRix.ui

/**
 * Returns null for every argument, whatever its type.
 */
object ChildDeviceScreenReadyNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
