/*
 * A (Any?) -> Any? function object that returns null for every input, shared as a single instance.
 */
package com.lorriRix.ui

internal object YouTubeKidsSidebarDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
