package com.lorriRix.ui

// Maps a list position to the key of the item at that position.
class AppLaneItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws from List.get before key runs.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
