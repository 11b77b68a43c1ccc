/*
 * Feeds items() an index-based key; keys must be unique or LazyColumn throws.
 */
package com.lorriRix.ui

/**
 * Maps a list index to the key of the item stored at that index.
 */
class ChildDeviceScreenWaitingItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
