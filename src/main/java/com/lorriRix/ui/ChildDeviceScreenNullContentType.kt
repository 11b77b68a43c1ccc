/*
 * A content-type function that returns null for any entry, so all entries share one type.
 */
package com.lorriRix.ui

object ChildDeviceScreenNullContentType : (Any?) -> Any? {
    override fun invoke(chore: Any?): Any? = null
}
