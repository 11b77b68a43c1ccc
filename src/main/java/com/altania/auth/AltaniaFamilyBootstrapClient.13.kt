package com.altania.auth

class AltaniaFamilyBootstrapClient {
    /**
     * familyId falls back to "default" and ageBand to "KIDS" when not given.
     */
    data class ManagedProvisioningDeviceRequest(
        val familyId: String = "default",
        val householdName: String = "",
        val parentName: String = "",
        val parentGuardianTwoName: String = "",
        val parentPin: String = "",
        val deviceLabel: String = "",
        val ageBand: String = "KIDS",
        val assignedChildren: List<SetupChildRequest> = emptyList(),
    )

    /**
     * Every field is nullable and defaults to null, so callers must handle a response where the
     * device, QR code or readiness flag is absent.
     */
    private data class ManagedProvisioningQrResponse(
        val device: BootstrapDevice? = null,
        val managedProvisioningReady: Boolean? = null,
        val managedProvisioningMode: String? = null,
        val qrCode: String? = null,
        val message: String? = null,
    )

    data class ParentDeviceRegistrationRequest(
        val deviceId: String = "",
        val deviceLabel: String = "",
        val appVersion: String = "",
        val packageName: String = "",
        val platform: String = "android",
    )

    data class ParentInviteEmailRequest(
        val familyId: String = "default",
        val householdName: String = "",
        val parentName: String = "",
        val parentEmail: String = "",
    )

    /**
     * ok defaults to false, so a response built without it counts as failure.
     */
    data class ParentInviteEmailResponse(
        val ok: Boolean = false,
        val message: String = "",
    )

}
