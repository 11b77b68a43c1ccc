/*
 * A shared action with no arguments whose invocation has no effect.
 */
package com.lorriRix.ui

private object DoNothingAction : () -> Unit {
    override fun invoke() { /* no-op */ }
}
