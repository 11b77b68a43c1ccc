package com.altania.auth

class AltaniaFamilyBootstrapClient {

    /**
     * Every field has a default, so Kotlin also generates a no-argument constructor; familyId
     * falls back to "default" and createNewFamily to false unless set.
     */
    private data class HouseholdSyncRequest(
        val householdName: String = "",
        val parentName: String = "",
        val parentGuardianTwoName: String = "",
        val parentPin: String = "",
        val lastAgeBand: String = "KIDS",
        val children: List<SetupChildRequest> = emptyList(),
        val familyId: String = "default",
        val createNewFamily: Boolean = false,
        val secondaryParentInviteName: String? = null,
        val secondaryParentInviteEmail: String? = null,
        val secondaryParentInvitedAtMillis: Long? = null,
        val clearSecondaryParentInvite: Boolean = false,
    )

    /**
     * Repeats HouseholdSyncRequest's household and parent fields, adding a device label and its
     * assigned children.
     */
    private data class DeviceAssignmentsPatchRequest(
        val familyId: String = "default",
        val householdName: String = "",
        val parentName: String = "",
        val parentGuardianTwoName: String = "",
        val parentPin: String = "",
        val deviceLabel: String = "",
        val assignedChildren: List<SetupChildRequest> = emptyList(),
    )

    /**
     * All four fields default to empty strings, so an unset one holds an empty string rather than
     * null.
     */
    private data class GooglePlayPurchaseRequest(
        val purchaseToken: String = "",
        val productId: String = "",
        val packageName: String = "",
        val orderId: String = "",
    )

}
