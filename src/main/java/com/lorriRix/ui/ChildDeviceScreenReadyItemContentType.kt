/*
 * Gives LazyColumn's items() an index-based contentType by applying an item-based function to the
 * held list.
 */
package com.lorriRix.ui

/**
 * Maps a list index to the content type of the item stored there.
 */
class ChildDeviceScreenReadyItemContentType(private val contentType: (Any?) -> Any, private val items: List<Any?>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any {
        return contentType.invoke(items[index])
    }
}
