package com.lorriRix.data

import java.util.UUID

/**
 * Records a chore reward grant for a child. The id defaults to a random UUID and the timestamp
 * defaults to the creation time.
 */
data class ChoreRewardGrantedEvent(
    val id: String = UUID.randomUUID().toString(),
    val childId: String,
    val grantedSeconds: Long,
    val sourceCount: Int,
    val emittedAtMillis: Long = System.currentTimeMillis()
)
