/*
 * A chore record with a reward in seconds, a status, optional timestamps and an optional proof
 * photo stored as text.
 */
package com.lorriRix.model

data class PhysicalChore(
    val id: String = "",
    val title: String = "",
    val details: String = "",
    val iconKey: String = "task",
    val rewardGrantSeconds: Long = 0L,
    val status: ChoreStatus = ChoreStatus.READY,
    val lastCompletedAt: Long? = null,
    val requestedAt: Long? = null,
    val proofPhotoBase64: String = ""
) {
    val rewardLabel: String
        get() = rewardGrantSeconds.toFriendlyDuration()

    /**
     * A photo string that holds only whitespace counts as no photo.
     */
    val hasProofPhoto: Boolean
        get() = proofPhotoBase64.isNotBlank()
}
