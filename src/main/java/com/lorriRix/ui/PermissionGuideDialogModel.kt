/*
 * Holds a permission guide dialog's text and its settings-opening callback; the caution fields may
 * be left out.
 */
package com.lorriRix.ui

internal data class PermissionGuideDialogModel(
    val title: String,
    val body: String,
    val bullets: List<String>,
    val actionLabel: String,
    val cautionTitle: String = "",
    val cautionBody: String = "",
    val onOpenSettings: () -> Unit,
)
