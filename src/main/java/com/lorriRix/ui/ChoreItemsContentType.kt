package com.lorriRix.ui

import com.lorriRix.model.PhysicalChore

/**
 * Index must be within data; the chore at that index decides the content type.
 */
internal class ChoreItemsContentType(
    private val data: List<PhysicalChore>,
    contentType: (PhysicalChore) -> Any?,
) : (Int) -> Any? {
    private val type = contentType
    override fun invoke(p1: Int): Any? = type(data[p1])
}
