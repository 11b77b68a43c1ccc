package com.altania.auth

import android.content.Context
import android.os.Build
import com.lorriRix.model.AgeBand
import com.lorriRix.model.BillingStatus
import com.lorriRix.model.InstalledApp
import com.lorriRix.model.SetupChildDraft
import com.lorriRix.model.SetupChildSettings
import com.google.android.gms.tasks.Tasks
import com.google.firebase.installations.FirebaseInstallations
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each public suspend call moves its blocking network request onto Dispatchers.IO, so callers may
 * invoke these from the main thread.
 */
internal object AltaniaFamilyBootstrapClient {
    private const val PREFS_NAME = "altania_bootstrap_client"
    /**
     * Renaming this key or PREFS_NAME orphans the saved id, so the next resolve fetches a fresh
     * installation id instead.
     */
    private const val KEY_PARENT_DEVICE_ID = "parent_device_id"
    private val gson = Gson()

    suspend fun fetchBootstrap(idToken: String): ManagedBootstrapPayload = withContext(Dispatchers.IO) {
        fetchBootstrapRemote(idToken)
    }

    suspend fun fetchBillingStatus(idToken: String): BillingStatus = withContext(Dispatchers.IO) {
        fetchBillingStatusRemote(idToken)
    }

    suspend fun createBillingCheckoutSession(idToken: String, discountCode: String = ""): BillingUrlPayload = withContext(Dispatchers.IO) {
        createBillingCheckoutSessionRemote(idToken, discountCode)
    }

    suspend fun createBillingPortalSession(idToken: String): BillingUrlPayload = withContext(Dispatchers.IO) {
        createBillingPortalSessionRemote(idToken)
    }

    suspend fun applyBillingDiscountCode(idToken: String, discountCode: String): BillingStatus = withContext(Dispatchers.IO) {
        applyBillingDiscountCodeRemote(idToken, discountCode)
    }

    suspend fun verifyGooglePlayPurchase(
        idToken: String,
        purchaseToken: String,
        productId: String,
        packageName: String,
        orderId: String = ""
    ): GooglePlayBillingResult = withContext(Dispatchers.IO) {
        verifyGooglePlayPurchaseRemote(idToken, purchaseToken, productId, packageName, orderId)
    }

    suspend fun activateFamily(idToken: String, familyId: String): ManagedBootstrapPayload = withContext(Dispatchers.IO) {
        activateFamilyRemote(familyId, idToken)
    }

    suspend fun createParentFamily(
        idToken: String,
        householdName: String,
        parentName: String,
        parentGuardianTwoName: String,
        parentPin: String,
        lastAgeBand: AgeBand,
        children: List<SetupChildDraft> = emptyList(),
        secondaryParentInviteName: String? = null,
        secondaryParentInviteEmail: String? = null,
        secondaryParentInvitedAtMillis: Long? = null,
        clearSecondaryParentInvite: Boolean = false
    ): ManagedBootstrapPayload = withContext(Dispatchers.IO) {
        createParentFamilyRemote(
            householdName = householdName,
            parentName = parentName,
            parentGuardianTwoName = parentGuardianTwoName,
            parentPin = parentPin,
            lastAgeBand = lastAgeBand,
            children = children,
            secondaryParentInviteName = secondaryParentInviteName,
            secondaryParentInviteEmail = secondaryParentInviteEmail,
            secondaryParentInvitedAtMillis = secondaryParentInvitedAtMillis,
            clearSecondaryParentInvite = clearSecondaryParentInvite,
            idToken = idToken
        )
    }

    suspend fun registerParentDevice(context: Context, idToken: String): Unit = withContext(Dispatchers.IO) {
        registerParentDeviceRemote(context, idToken)
    }

    suspend fun sendParentInviteEmail(
        idToken: String,
        familyId: String,
        householdName: String,
        parentName: String,
        parentEmail: String
    ): String = withContext(Dispatchers.IO) {
        sendParentInviteEmailRemote(
            familyId = familyId,
            householdName = householdName,
            parentName = parentName,
            parentEmail = parentEmail,
            idToken = idToken
        )
    }

    suspend fun createDeviceLinkCode(idToken: String, familyId: String): ChildLinkCodePayload = withContext(Dispatchers.IO) {
        createDeviceLinkCodeRemote(familyId = familyId, idToken = idToken)
    }

    suspend fun createManagedProvisioningDevice(
        idToken: String,
        familyId: String,
        householdName: String,
        parentName: String,
        parentGuardianTwoName: String,
        parentPin: String,
        deviceLabel: String,
        assignedChildren: List<SetupChildDraft>
    ): ManagedProvisioningQrPayload = withContext(Dispatchers.IO) {
        createManagedProvisioningDeviceRemote(
            familyId = familyId,
            householdName = householdName,
            parentName = parentName,
            parentGuardianTwoName = parentGuardianTwoName,
            parentPin = parentPin,
            deviceLabel = deviceLabel,
            assignedChildren = assignedChildren,
            idToken = idToken
        )
    }

    suspend fun refreshManagedProvisioningEnrollment(
        idToken: String,
        deviceId: String
    ): ManagedProvisioningQrPayload = withContext(Dispatchers.IO) {
        refreshManagedProvisioningEnrollmentRemote(
            deviceId = deviceId,
            idToken = idToken
        )
    }

    /**
     * Takes no idToken; the claim is made with the link code and install mode alone.
     */
    suspend fun claimChildLinkCode(code: String, installMode: String): ChildLinkClaimPayload = withContext(Dispatchers.IO) {
        claimChildLinkCodeRemote(installMode = installMode, code = code)
    }

    suspend fun syncHousehold(
        idToken: String,
        householdName: String,
        parentName: String,
        parentGuardianTwoName: String,
        parentPin: String,
        lastAgeBand: AgeBand,
        children: List<SetupChildDraft> = emptyList(),
        familyId: String = "default",
        createNewFamily: Boolean = false,
        secondaryParentInviteName: String? = null,
        secondaryParentInviteEmail: String? = null,
        secondaryParentInvitedAtMillis: Long? = null,
        clearSecondaryParentInvite: Boolean = false
    ): Unit = withContext(Dispatchers.IO) {
        syncHouseholdRemote(
            familyId = familyId,
            createNewFamily = createNewFamily,
            idToken = idToken,
            householdName = householdName,
            parentName = parentName,
            parentGuardianTwoName = parentGuardianTwoName,
            parentPin = parentPin,
            lastAgeBand = lastAgeBand,
            children = children,
            secondaryParentInviteName = secondaryParentInviteName,
            secondaryParentInviteEmail = secondaryParentInviteEmail,
            secondaryParentInvitedAtMillis = secondaryParentInvitedAtMillis,
            clearSecondaryParentInvite = clearSecondaryParentInvite
        )
    }

    suspend fun syncChildDeviceRegistry(
        idToken: String,
        deviceId: String,
        familyId: String,
        householdName: String,
        parentName: String,
        parentGuardianTwoName: String,
        parentPin: String,
        childName: String,
        childDateOfBirthIso: String,
        ageBand: AgeBand,
        assignedChildren: List<SetupChildDraft>,
        deviceLabel: String,
        appInventory: List<InstalledApp>,
        installMode: String,
        deviceOwnerEnabled: Boolean,
        provisioningStatus: String,
        appVersion: String = "2.0.63",
        packageName: String = "family.altania.app",
        platform: String = "android"
    ): Unit = withContext(Dispatchers.IO) {
        syncChildDeviceRegistryRemote(
            deviceId = deviceId,
            familyId = familyId,
            householdName = householdName,
            parentName = parentName,
            parentGuardianTwoName = parentGuardianTwoName,
            parentPin = parentPin,
            childName = childName,
            childDateOfBirthIso = childDateOfBirthIso,
            ageBand = ageBand,
            assignedChildren = assignedChildren,
            deviceLabel = deviceLabel,
            appInventory = appInventory,
            installMode = installMode,
            deviceOwnerEnabled = deviceOwnerEnabled,
            provisioningStatus = provisioningStatus,
            appVersion = appVersion,
            packageName = packageName,
            platform = platform,
            idToken = idToken
        )
    }

    suspend fun updateChildDeviceAssignments(
        idToken: String,
        deviceId: String,
        familyId: String,
        householdName: String,
        parentName: String,
        parentGuardianTwoName: String,
        parentPin: String,
        deviceLabel: String,
        assignedChildren: List<SetupChildDraft>
    ): ManagedBootstrapPayload = withContext(Dispatchers.IO) {
        updateChildDeviceAssignmentsRemote(
            deviceId = deviceId,
            familyId = familyId,
            householdName = householdName,
            parentName = parentName,
            parentGuardianTwoName = parentGuardianTwoName,
            parentPin = parentPin,
            deviceLabel = deviceLabel,
            assignedChildren = assignedChildren,
            idToken = idToken
        )
    }

    suspend fun deactivateChildDevice(idToken: String, deviceId: String): ManagedBootstrapPayload =
        withContext(Dispatchers.IO) {
            deactivateChildDeviceRemote(deviceId = deviceId, idToken = idToken)
        }

    suspend fun recordParentInstall(context: Context, idToken: String, appVersion: String = "2.0.63"): Boolean =
        withContext(Dispatchers.IO) {
            recordParentInstallRemote(context, appVersion, idToken)
        }

    // Returns the stored parent device id, falling back to the Firebase installation id on first use.
    private fun resolveParentDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing or whitespace-only stored value counts as absent and falls through to the
        // installation id.
        val storedId = prefs.getString(KEY_PARENT_DEVICE_ID, null).orEmpty().trim()
        if (storedId.isNotBlank()) {
            // Stored ids are normalized again on read, and rewritten only when normalization
            // changes them, so every later read returns the same value.
            val normalized = normalizeParentDeviceId(storedId)
            if (normalized != storedId) {
                prefs.edit().putString(KEY_PARENT_DEVICE_ID, normalized).apply()
            }
            return normalized
        }
        // Tasks.await blocks the current thread and throws if called on the main thread; this is
        // only safe from a background context such as Dispatchers.IO.
        val installationId = Tasks.await(FirebaseInstallations.getInstance().id)?.trim().orEmpty()
        // A blank installation id fails with IllegalStateException rather than being stored, so
        // nothing empty is ever persisted as the parent device id.
        check(installationId.isNotBlank()) {
            "Firebase Installations did not return a usable parent device id."
        }
        val normalized = normalizeParentDeviceId(installationId)
        // apply() writes asynchronously, but the in-memory preferences update at once, so a read
        // straight after sees the new id.
        prefs.edit().putString(KEY_PARENT_DEVICE_ID, normalized).apply()
        return normalized
    }

    private fun buildLocalAndroidDeviceLabel(fallback: String): String {
        // Blank parts are dropped and exact duplicates removed, e.g. "Google" + "Pixel 7" gives
        // "Google Pixel 7", while "Acme" + "Acme" gives "Acme". The comparison is case-sensitive,
        // so "acme" + "Acme" keeps both.
        val label = listOf(
            Build.MANUFACTURER?.trim().orEmpty(),
            Build.MODEL?.trim().orEmpty()
        ).filter { it.isNotBlank() }
            .distinct()
            .joinToString(" ")
            .trim()
        // When both build fields are blank the trimmed fallback is used; a blank fallback yields
        // an empty label.
        return label.ifBlank { fallback.trim() }
    }

    private fun parseBootstrapError(responseText: String, fallback: String): String {
        // Non-JSON bodies, an empty body (Gson returns null, so the field access throws), or JSON
        // without an error field are all caught and end in the fallback message.
        val parsed = runCatching {
            gson.fromJson(responseText, BootstrapErrorResponse::class.java).error
        }.getOrNull().orEmpty()
        return parsed.ifBlank { fallback }
    }

    /**
     * All text fields are trimmed before sending, and the age band travels as its enum name, e.g.
     * the constant's exact identifier rather than an ordinal.
     */
    private fun toSetupChildRequest(child: SetupChildDraft): SetupChildRequest =
        SetupChildRequest(
            child.id.trim(),
            child.name.trim(),
            child.dateOfBirthIso.trim(),
            child.ageBand.name,
            child.selected,
            child.settings?.let { toSetupChildSettingsRequest(it) }
        )

    /**
     * Enum-valued settings are sent by name, and a null enum stays null. Lists other than
     * screen-time phases are passed through unchanged.
     */
    private fun toSetupChildSettingsRequest(settings: SetupChildSettings): SetupChildSettingsRequest =
        SetupChildSettingsRequest(
            settings.rewardVaultCapSeconds,
            settings.dailyRewardTargetSeconds,
            settings.chores,
            settings.rewardColumnVisible,
            settings.rewardCountdownEnabled,
            settings.choreStopwatchEnabled,
            settings.persistentRewardResetPolicy?.name,
            settings.dashboardLayout?.name,
            settings.dashboardPalette?.name,
            settings.youtubeKidsProLauncherEnabled,
            settings.safeYoutubeChannels,
            settings.screenTimePhases?.map { phase ->
                ScreenTimePhaseRequest(
                    phase.id.trim(),
                    phase.label.trim(),
                    phase.dayOfWeek,
                    phase.startMinuteOfDay,
                    phase.endMinuteOfDay,
                    phase.startHour,
                    phase.endHour,
                    phase.rewardAllowanceSeconds,
                    phase.enabled,
                    phase.rewardAppsEnabled,
                    phase.screenTimeEndMessageEnabled
                )
            },
            settings.quietHours?.let { QuietHoursRequest(it.enabled, it.startHour, it.endHour) },
            settings.screenTimeEndMessage?.trim(),
            settings.appRules,
            settings.parentSetupGuideCompleted
        )

}
