/*
 * ChoreCard's onEdit for waiting chores; Edit shows only with canEdit true.
 */
package com.lorriRix.ui

/**
 * Callback that does nothing. As an object, every use shares one instance.
 */
internal object ChildDeviceScreenWaitingEditNoOp : () -> Unit {
    override fun invoke() = Unit
}
