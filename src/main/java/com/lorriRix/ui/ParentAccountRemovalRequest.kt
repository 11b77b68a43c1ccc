/*
 * Bundles a parent account with its family, household, and both current parent names.
 */
package com.lorriRix.ui

internal data class ParentAccountRemovalRequest(
    val familyId: String,
    val householdName: String,
    val currentPrimaryParentName: String,
    val currentSecondaryParentName: String,
    val account: ParentOverviewParentAccount
)
