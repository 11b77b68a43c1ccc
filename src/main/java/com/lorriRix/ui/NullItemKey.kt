package com.lorriRix.ui

// Default item key: every item maps to no key.
object NullItemKey : (Any?) -> Nothing? {
    /**
     * Accepts any item, including null; the Nothing? return type allows only null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
