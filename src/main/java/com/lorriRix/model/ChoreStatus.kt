/*
 * Lists the two states a chore can be in: READY or PENDING_APPROVAL.
 */
package com.lorriRix.model

enum class ChoreStatus {
    READY,
    PENDING_APPROVAL
}
