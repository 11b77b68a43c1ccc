/*
 * ChoreCard's onReject for waiting chores; canEdit false keeps Reject hidden.
 */
package com.lorriRix.ui

/**
 * Callback that does nothing. As an object, every use shares one instance.
 */
internal object ChildDeviceScreenWaitingRejectNoOp : () -> Unit {
    override fun invoke() = Unit
}
