/*
 * One parent account row on the overview card; status defaults to CONNECTED and email to empty.
 */
package com.lorriRix.ui

internal data class ParentOverviewParentAccount(
    val slot: ParentAccountSlot,
    val name: String,
    val email: String = "",
    val status: ParentAccountStatus = ParentAccountStatus.CONNECTED,
    val editable: Boolean,
    val removable: Boolean,
)
