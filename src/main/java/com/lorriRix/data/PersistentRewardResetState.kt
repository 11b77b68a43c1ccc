package com.lorriRix.data

/**
 * Equality covers both fields; the same balance with another marker differs.
 */
data class PersistentRewardResetState(
    val balanceSeconds: Long,
    val marker: String,
)
