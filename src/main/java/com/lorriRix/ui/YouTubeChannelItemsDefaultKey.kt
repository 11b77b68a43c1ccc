/*
 * Key function that returns null for any item, so the lazy grid uses position-based keys.
 */
package com.lorriRix.ui

object YouTubeChannelItemsDefaultKey : (Any) -> Any? {
    override fun invoke(it: Any): Any? = null
}
