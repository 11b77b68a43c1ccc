/*
 * File-private navigation state holding back and next callbacks, with the next button defaulting
 * to the label Continue and enabled.
 */
package com.lorriRix.ui

private data class SetupNavState(
    val showBack: Boolean,
    val onBack: () -> Unit,
    val onNext: () -> Unit,
    val nextLabel: String = "Continue",
    val nextEnabled: Boolean = true
)
