/*
 * Maps a grid index to the content type of the list entry at that index.
 */
package com.lorriRix.ui


class AppLaneGridItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
