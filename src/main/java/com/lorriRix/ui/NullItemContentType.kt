/*
 * Content-type function that ignores its argument and returns null for every item.
 */
package com.lorriRix.ui

private object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
