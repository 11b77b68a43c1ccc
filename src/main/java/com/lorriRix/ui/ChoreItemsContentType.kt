/*
 * Maps a lazy-list index to its chore's content type; the supplied function may return null.
 */
package com.lorriRix.ui

import com.lorriRix.model.PhysicalChore

internal class ChoreItemsContentType(
    private val data: List<PhysicalChore>,
    private val contentType: (PhysicalChore) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(data[index])
}
