/*
 * Maps a numeric list index to the key of the item at that index.
 */
package com.lorriRix.ui

private class ItemKeyOf<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Any) -> Any {
    override fun invoke(index: Any): Any {
        return key(items[(index as Number).toInt()])
    }
}
