package com.altania.auth

class AltaniaFamilyBootstrapClient {

    /**
     * Every field is nullable and defaults to null, so a reply missing any field still builds;
     * callers must null-check each value before use.
     */
    private data class ChildLinkClaimResponse(
        val deviceId: String? = null,
        val deviceControlToken: String? = null,
        val familyId: String? = null,
        val householdName: String? = null,
        val parentName: String? = null,
        val parentGuardianTwoName: String? = null,
        val parentPin: String? = null,
        val childName: String? = null,
        val childDateOfBirthIso: String? = null,
        val ageBand: String? = null,
        val deviceLabel: String? = null,
        val installMode: String? = null,
        val linkedAtMs: Long? = null,
        val message: String? = null,
        val availableChildren: List<BootstrapChild>? = null,
    )

    /**
     * With no argument, the request sends familyId "default".
     */
    private data class ChildLinkCodeRequest(
        val familyId: String = "default",
    )

    /**
     * All fields default to null, so a reply without code or expiresAtMs still builds.
     */
    private data class ChildLinkCodeResponse(
        val code: String? = null,
        val expiresAtMs: Long? = null,
        val familyId: String? = null,
        val householdName: String? = null,
        val childName: String? = null,
        val ageBand: String? = null,
        val message: String? = null,
    )

}
