/*
 * Summary of one child for the parent overview; only name and subtitle must be given, and every
 * other field has a default, such as zero linked devices.
 */
package com.lorriRix.ui

import com.lorriRix.model.AgeBand

internal data class ParentOverviewChildSummary(
    val id: String = "",
    val name: String,
    val subtitle: String,
    val rewardLabel: String? = null,
    val installState: ParentOverviewChildInstallState = ParentOverviewChildInstallState.STANDARD,
    val ageBand: AgeBand = AgeBand.KIDS,
    val dateOfBirthIso: String = "",
    val linkedDeviceCount: Int = 0
)
