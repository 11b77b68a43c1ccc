/*
 * Returns null as the content type for any item given.
 */
package com.lorriRix.ui

private object NullContentType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
