/*
 * Maps a list index to the key derived from its entry.
 */
package com.lorriRix.ui

class ChildDeviceScreenItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
