/*
 * A package's temporary unlock, active only while expiresAt is later than now.
 */
package com.lorriRix.model

data class GraceUnlock(
    val packageName: String = "",
    val expiresAt: Long = 0L
) {
    fun isActive(now: Long): Boolean = expiresAt > now
}
