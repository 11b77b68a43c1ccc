/*
 * Maps a list index to the content type of its entry.
 */
package com.lorriRix.ui

class ChildDeviceScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
