/*
 * Pairs a parent account with its family ID and household name.
 */
package com.lorriRix.ui

internal data class ParentAccountManagementTarget(
    val familyId: String,
    val householdName: String,
    val account: ParentOverviewParentAccount
)
