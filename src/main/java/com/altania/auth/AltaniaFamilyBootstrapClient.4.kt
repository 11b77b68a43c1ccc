package com.altania.auth

import com.lorriRix.model.AgeBand
import com.lorriRix.model.InstalledApp

class AltaniaFamilyBootstrapClient {

    private fun parseBootstrapDevice(device: BootstrapDevice): ManagedBootstrapDevice {
        // Every nullable string becomes empty and trimmed, so later checks only need to test for
        // blank. A blank family id becomes "default" and a blank status becomes "active". Missing
        // timestamps and counts become 0, and flags are true only when explicitly true.
        // Coordinates stay nullable so that a missing location is not read as 0,0.
        return ManagedBootstrapDevice(
            device.id.orEmpty(),
            device.familyId.orEmpty().ifBlank { "default" },
            device.childName.orEmpty().trim(),
            device.childDateOfBirthIso.orEmpty().trim(),
            parseBootstrapChildren(
                device.assignedChildren,
                "",
                device.childName.orEmpty().trim(),
                device.childDateOfBirthIso.orEmpty().trim(),
                // Unknown or missing age bands fall back to KIDS.
                runCatching { AgeBand.valueOf(device.ageBand.orEmpty()) }.getOrDefault(AgeBand.KIDS)
            ),
            device.label.orEmpty().trim(),
            runCatching { AgeBand.valueOf(device.ageBand.orEmpty()) }.getOrDefault(AgeBand.KIDS),
            device.installMode.orEmpty().trim(),
            device.deviceOwnerEnabled == true,
            device.status.orEmpty().trim().ifBlank { "active" },
            device.createdAtMs ?: 0L,
            device.registeredAtMs ?: 0L,
            device.linkedAtMs ?: 0L,
            device.deactivatedAtMs ?: 0L,
            device.qrReady == true,
            device.provisioningStatus.orEmpty().trim(),
            device.lastSeenAtMs ?: 0L,
            device.lastLocationLabel.orEmpty().trim(),
            device.lastLocationLatitude,
            device.lastLocationLongitude,
            device.lastLocationAccuracyMeters,
            device.lastDeviceStatus.orEmpty().trim(),
            device.lastCommandAtMs ?: 0L,
            device.lastCommandType.orEmpty().trim(),
            device.lastCommandStatus.orEmpty().trim(),
            device.appInventoryCount ?: 0,
            device.appInventoryUpdatedAtMs ?: 0L,
            device.appInventory.orEmpty().map { app ->
                InstalledApp(
                    app.packageName.orEmpty().trim(),
                    app.label.orEmpty().trim(),
                    app.iconBase64.orEmpty().trim(),
                    app.isSystemApp == true
                )
            }
        )
    }

    /**
     * This default matches the "default" fallback used for blank family ids in
     * parseBootstrapDevice.
     */
    internal data class ActivateFamilyRequest(
        val familyId: String = "default"
    )

    /**
     * With these defaults, a response without an ok field counts as a failure.
     */
    private data class BillingStatusResponse(
        val ok: Boolean = false,
        val billing: BootstrapBillingStatus? = null,
        val message: String = ""
    )

    /**
     * The url stays nullable, so callers must handle a missing url.
     */
    private data class BillingUrlResponse(
        val ok: Boolean = false,
        val url: String? = null,
        val billing: BootstrapBillingStatus? = null
    )

    internal data class BillingDiscountCodeRequest(
        val discountCode: String = ""
    )

}
