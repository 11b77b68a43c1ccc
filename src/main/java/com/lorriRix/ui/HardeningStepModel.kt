/*
 * Describes one step by title, enabled flag and description. Its optional labels and click handler
 * default to null, and showAction defaults to true.
 */
package com.lorriRix.ui

internal data class HardeningStepModel(
    val title: String,
    val enabled: Boolean,
    val description: String,
    val statusLabel: String? = null,
    val actionLabel: String? = null,
    val showAction: Boolean = true,
    val emphasisLabel: String? = null,
    val emphasisText: String? = null,
    val onClick: (() -> Unit)? = null
)
