/*
 * Carries a child link code with its expiry in milliseconds, and the family, household, child and
 * age band it names.
 */
package com.altania.auth

import com.lorriRix.model.AgeBand

data class ChildLinkCodePayload(
    val code: String = "",
    val expiresAtMs: Long = 0L,
    val familyId: String = "default",
    val householdName: String = "",
    val childName: String = "",
    val ageBand: AgeBand = AgeBand.KIDS,
    val message: String = "",
)
