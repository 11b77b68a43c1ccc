package com.altania.auth

import android.content.Context
import android.os.Build
import com.lorriRix.data.DeviceControlCommandEnvelope
import com.lorriRix.data.DownloadedDeviceControlArtifact
import com.lorriRix.model.AgeBand
import com.lorriRix.model.AllowedChannel
import com.lorriRix.model.BillingStatus
import com.lorriRix.model.ChildDashboardLayout
import com.lorriRix.model.InstalledApp
import com.lorriRix.model.ManagedAppRule
import com.lorriRix.model.PersistentRewardResetPolicy
import com.lorriRix.model.PhysicalChore
import com.lorriRix.model.QuietHours
import com.lorriRix.model.ScreenTimePhase
import com.lorriRix.model.SetupChildDraft
import com.lorriRix.model.SetupChildSettings
import com.lorriRix.model.ThemePalettePreset
import com.google.android.gms.tasks.Tasks
import com.google.firebase.installations.FirebaseInstallations
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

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
    internal val gson: Gson = Gson()

    suspend fun fetchBootstrap(idToken: String): ManagedBootstrapPayload = withContext(Dispatchers.IO) {
        fetchBootstrapRemote(idToken)
    }

    suspend fun fetchBillingStatus(idToken: String): BillingStatus = withContext(Dispatchers.IO) {
        fetchBillingStatusRemote(idToken)
    }

    suspend fun createBillingCheckoutSession(idToken: String, discountCode: String = ""): BillingUrlPayload = withContext(Dispatchers.IO) {
        BillingCheckoutSession(idToken, discountCode)()
    }

    suspend fun createBillingPortalSession(idToken: String): BillingUrlPayload = withContext(Dispatchers.IO) {
        BillingPortalSession(idToken)()
    }

    suspend fun applyBillingDiscountCode(idToken: String, discountCode: String): BillingStatus = withContext(Dispatchers.IO) {
        applyBillingDiscountCodeRequest(idToken, discountCode)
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
        activateFamilyRequest(familyId, idToken)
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
        ChildLinkCodeClaim(installMode = installMode, code = code)()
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

    // Device control, parent side: a command for a child device, its progress, and the file (screenshot or photo)
    // that the device handed back. The device itself polls for commands under /device-control with its
    // deviceControlToken.
    suspend fun createDeviceControlCommand(idToken: String, deviceId: String, type: String): DeviceControlCommandEnvelope =
        deviceControlCommandRequest(
            idToken = idToken,
            path = "/devices/${deviceId.trim()}/commands",
            requestBody = gson.toJson(mapOf("type" to type)),
            fallbackError = "Altania could not send that request to the device yet.",
        )

    suspend fun fetchDeviceControlCommand(idToken: String, deviceId: String, commandId: String): DeviceControlCommandEnvelope =
        deviceControlCommandRequest(
            idToken = idToken,
            path = "/devices/${deviceId.trim()}/commands/${commandId.trim()}",
            requestBody = null,
            fallbackError = "Altania could not check on that request yet.",
        )

    suspend fun downloadDeviceControlArtifact(
        idToken: String,
        deviceId: String,
        commandId: String,
        artifactId: String
    ): DownloadedDeviceControlArtifact = withContext(Dispatchers.IO) {
        downloadDeviceControlArtifactRemote(
            path = "/devices/${deviceId.trim()}/commands/${commandId.trim()}/artifacts/${artifactId.trim()}",
            idToken = idToken,
        )
    }

    // POSTs when there is a body, else GETs.
    private suspend fun deviceControlCommandRequest(
        idToken: String,
        path: String,
        requestBody: String?,
        fallbackError: String
    ): DeviceControlCommandEnvelope = withContext(Dispatchers.IO) {
        val method = if (requestBody == null) "GET" else "POST"
        gson.fromJson(
            authenticatedJsonRequest(path, method, idToken, requestBody, fallbackError),
            DeviceControlCommandEnvelope::class.java,
        )
    }

    private fun registerParentDeviceRemote(context: Context, idToken: String) {
        authenticatedJsonRequest(
            path = "/parent-devices",
            method = "POST",
            idToken = idToken,
            requestBody = gson.toJson(
                ParentDeviceRegistrationRequest(
                    deviceId = resolveParentDeviceId(context),
                    deviceLabel = buildLocalAndroidDeviceLabel("Android parent device"),
                    appVersion = "2.0.63",
                    packageName = "family.altania.app",
                )
            ),
            fallbackError = "Altania could not register this parent device yet.",
        )
    }

    private fun sendParentInviteEmailRemote(
        familyId: String,
        householdName: String,
        parentName: String,
        parentEmail: String,
        idToken: String
    ): String {
        val responseText = authenticatedJsonRequest(
            path = "/families/parent-invites",
            method = "POST",
            idToken = idToken,
            requestBody = gson.toJson(
                ParentInviteEmailRequest(
                    familyId = familyId.trim().ifBlank { "default" },
                    householdName = householdName.trim(),
                    parentName = parentName.trim(),
                    parentEmail = parentEmail.trim(),
                )
            ),
            fallbackError = "Altania could not send the parent invite email yet.",
        )
        return gson.fromJson(responseText, ParentInviteEmailResponse::class.java).message.trim()
    }

    private fun createDeviceLinkCodeRemote(familyId: String, idToken: String): ChildLinkCodePayload {
        val responseText = authenticatedJsonRequest(
            path = "/child-link-codes",
            method = "POST",
            idToken = idToken,
            requestBody = gson.toJson(ChildLinkCodeRequest(familyId = familyId.trim().ifBlank { "default" })),
            fallbackError = "Altania could not create a child link code yet.",
        )
        val response = gson.fromJson(responseText, ChildLinkCodeResponse::class.java)
        return ChildLinkCodePayload(
            code = response.code.orEmpty().trim(),
            expiresAtMs = response.expiresAtMs ?: 0L,
            familyId = response.familyId.orEmpty().ifBlank { "default" },
            householdName = response.householdName.orEmpty().trim(),
            childName = response.childName.orEmpty().trim(),
            ageBand = runCatching { AgeBand.valueOf(response.ageBand.orEmpty()) }.getOrDefault(AgeBand.KIDS),
            message = response.message.orEmpty().trim(),
        )
    }

    private fun createManagedProvisioningDeviceRemote(
        familyId: String,
        householdName: String,
        parentName: String,
        parentGuardianTwoName: String,
        parentPin: String,
        deviceLabel: String,
        assignedChildren: List<SetupChildDraft>,
        idToken: String
    ): ManagedProvisioningQrPayload = parseManagedProvisioningQrResponse(
        authenticatedJsonRequest(
            path = "/provisioning/devices",
            method = "POST",
            idToken = idToken,
            requestBody = gson.toJson(
                ManagedProvisioningDeviceRequest(
                    familyId = familyId.trim().ifBlank { "default" },
                    householdName = householdName.trim(),
                    parentName = parentName.trim(),
                    parentGuardianTwoName = parentGuardianTwoName.trim(),
                    parentPin = parentPin.replace(Regex("\\D"), "").take(6),
                    deviceLabel = deviceLabel.trim(),
                    assignedChildren = assignedChildren.map(::toSetupChildRequest),
                )
            ),
            fallbackError = "Altania could not prepare the setup QR code yet.",
        )
    )

    private fun refreshManagedProvisioningEnrollmentRemote(deviceId: String, idToken: String): ManagedProvisioningQrPayload =
        parseManagedProvisioningQrResponse(
            authenticatedJsonRequest(
                path = "/provisioning/devices/${deviceId.trim()}/enrollment",
                method = "POST",
                idToken = idToken,
                requestBody = "{}",
                fallbackError = "Altania could not refresh the setup QR code yet.",
            )
        )

    // Any 2xx answer counts as recorded; other answers throw with the server's error.
    private fun recordParentInstallRemote(context: Context, appVersion: String, idToken: String): Boolean {
        authenticatedJsonRequest(
            path = "/parent-installs",
            method = "POST",
            idToken = idToken,
            requestBody = gson.toJson(
                mapOf(
                    "appVersion" to appVersion.trim(),
                    "packageName" to "family.altania.app",
                    "deviceId" to resolveParentDeviceId(context),
                )
            ),
            fallbackError = "Altania could not record this parent install yet.",
        )
        return true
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

    internal fun buildLocalAndroidDeviceLabel(fallback: String): String {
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

    internal fun parseBootstrapError(responseText: String, fallback: String): String {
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
    internal fun toSetupChildRequest(child: SetupChildDraft): SetupChildRequest =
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

    internal fun parseBootstrapChildren(
        children: List<BootstrapChild>?,
        fallbackId: String,
        fallbackName: String,
        fallbackDateOfBirthIso: String,
        fallbackAgeBand: AgeBand,
        defaultSelected: Boolean
    ): List<SetupChildDraft> {
        val result = mutableListOf<SetupChildDraft>()
        (children ?: emptyList()).forEach { row ->
            val draft = SetupChildDraft(
                id = row.id.orEmpty().trim(),
                name = row.name.orEmpty().trim(),
                dateOfBirthIso = row.dateOfBirthIso.orEmpty().trim(),
                ageBand = runCatching { AgeBand.valueOf(row.ageBand.orEmpty()) }.getOrDefault(fallbackAgeBand),
                selected = row.selected ?: defaultSelected,
                settings = parseBootstrapChildSettings(row.settings)
            )
            addOrMerge(result, draft)
        }
        // The fallback child is used only when no named row survived, and never when the fallback name
        // is blank.
        if (result.isEmpty() && fallbackName.isNotBlank()) {
            addOrMerge(
                result,
                SetupChildDraft(
                    id = fallbackId.trim(),
                    name = fallbackName.trim(),
                    dateOfBirthIso = fallbackDateOfBirthIso.trim(),
                    ageBand = fallbackAgeBand,
                    selected = defaultSelected,
                    settings = null
                )
            )
        }
        return result
    }

    // Same child when the ids match, or when the names match case-insensitively and the birth dates don't conflict.
    private fun sameChild(first: SetupChildDraft, second: SetupChildDraft): Boolean {
        val firstId = first.id.trim()
        val secondId = second.id.trim()
        // Two blank ids never count as a match; such rows can only merge by name.
        if (firstId.isNotBlank() && secondId.isNotBlank() && firstId == secondId) return true
        val firstName = first.name.trim().lowercase(Locale.US)
        val secondName = second.name.trim().lowercase(Locale.US)
        if (firstName.isBlank() || firstName != secondName) return false
        val firstDob = first.dateOfBirthIso.trim()
        val secondDob = second.dateOfBirthIso.trim()
        // A blank birth date on either side never conflicts, so "Ana" with no date merges into "ana"
        // born on any date.
        return firstDob.isBlank() || secondDob.isBlank() || firstDob == secondDob
    }

    private fun addOrMerge(children: MutableList<SetupChildDraft>, incoming: SetupChildDraft) {
        // Rows with a blank name are dropped even when they carry an id.
        if (incoming.name.isBlank()) return
        val cleanIncoming = incoming.copy(
            id = incoming.id.trim(),
            name = incoming.name.trim(),
            dateOfBirthIso = incoming.dateOfBirthIso.trim(),
        )
        val index = children.indexOfFirst { sameChild(it, cleanIncoming) }
        if (index < 0) {
            children += cleanIncoming
            return
        }
        val existing = children[index]
        // Fields other than id, selected and settings come from the newer row, so a later duplicate
        // overwrites the name, birth date and age band. The first non-blank id is kept, and selected
        // stays true once any duplicate had it.
        children[index] = cleanIncoming.copy(
            id = existing.id.trim().ifBlank { cleanIncoming.id.trim() },
            selected = existing.selected || cleanIncoming.selected,
            settings = mergeSetupChildSettings(existing.settings, cleanIncoming.settings),
        )
    }

    private fun parseBootstrapChildSettings(
        settings: BootstrapChildSettings?
    ): SetupChildSettings? {
        if (settings == null) return null
        val screenTimePhases = settings.screenTimePhases?.mapNotNull { row ->
            val startMinuteOfDay = row.startMinuteOfDay
                ?: row.startHour?.coerceIn(0, 23)?.times(60)
                ?: return@mapNotNull null
            // A phase needs a start and an end, in minutes or in hours, or it is dropped. For example,
            // startHour 25 is clamped to 23, giving minute 1380.
            val endMinuteOfDay = row.endMinuteOfDay
                ?: row.endHour?.coerceIn(1, 24)?.times(60)
                ?: return@mapNotNull null
            ScreenTimePhase(
                id = row.id.orEmpty().trim(),
                label = row.label.orEmpty().trim(),
                dayOfWeek = row.dayOfWeek ?: 0,
                startMinuteOfDay = startMinuteOfDay,
                endMinuteOfDay = endMinuteOfDay,
                startHour = row.startHour ?: startMinuteOfDay / 60,
                endHour = row.endHour ?: ((endMinuteOfDay + 59) / 60),
                rewardAllowanceSeconds = row.rewardAllowanceSeconds ?: 0L,
                enabled = row.enabled != false,
                rewardAppsEnabled = row.rewardAppsEnabled != false,
                screenTimeEndMessageEnabled = row.screenTimeEndMessageEnabled,
            )
        }
        val quietHours = settings.quietHours?.let { row ->
            QuietHours(
                enabled = row.enabled != false,
                startHour = row.startHour ?: 19,
                endHour = row.endHour ?: 7,
            )
        }
        // An empty phase list still counts as a value, but a payload with every field absent yields
        // null settings.
        val hasValue =
            settings.rewardVaultCapSeconds != null ||
                settings.dailyRewardTargetSeconds != null ||
                settings.chores != null ||
                settings.rewardColumnVisible != null ||
                settings.rewardCountdownEnabled != null ||
                settings.choreStopwatchEnabled != null ||
                settings.persistentRewardResetPolicy != null ||
                settings.dashboardLayout != null ||
                settings.dashboardPalette != null ||
                settings.youtubeKidsProLauncherEnabled != null ||
                settings.safeYoutubeChannels != null ||
                screenTimePhases != null ||
                quietHours != null ||
                settings.screenTimeEndMessage != null ||
                settings.appRules != null ||
                settings.parentSetupGuideCompleted != null
        return if (!hasValue) null else {
            SetupChildSettings(
                rewardVaultCapSeconds = settings.rewardVaultCapSeconds?.coerceAtLeast(0L),
                dailyRewardTargetSeconds = settings.dailyRewardTargetSeconds?.coerceAtLeast(0L),
                chores = settings.chores,
                rewardColumnVisible = settings.rewardColumnVisible,
                rewardCountdownEnabled = settings.rewardCountdownEnabled,
                choreStopwatchEnabled = settings.choreStopwatchEnabled,
                persistentRewardResetPolicy = settings.persistentRewardResetPolicy
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?.let { raw -> PersistentRewardResetPolicy.entries.firstOrNull { it.name == raw } },
                dashboardLayout = settings.dashboardLayout
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?.let { raw -> ChildDashboardLayout.entries.firstOrNull { it.name == raw } },
                dashboardPalette = settings.dashboardPalette
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?.let { raw -> ThemePalettePreset.entries.firstOrNull { it.name == raw } },
                youtubeKidsProLauncherEnabled = settings.youtubeKidsProLauncherEnabled,
                safeYoutubeChannels = settings.safeYoutubeChannels,
                screenTimePhases = screenTimePhases,
                quietHours = quietHours,
                screenTimeEndMessage = settings.screenTimeEndMessage?.trim(),
                appRules = settings.appRules,
                parentSetupGuideCompleted = settings.parentSetupGuideCompleted,
            )
        }
    }

    private fun normalizeParentDeviceId(value: String): String {
        // For example, " Pixel 7 Pro! " becomes "pixel-7-pro". An input made only of symbols ends up
        // blank and fails the require below.
        val normalized = value
            .trim()
            .lowercase(Locale.US)
            .replace(Regex("[^a-z0-9_-]+"), "-")
            .trim('-')
            .take(120)
        require(normalized.isNotBlank()) {
            "Firebase Installations did not return a usable normalized parent device id."
        }
        return normalized
    }

    private fun parseManagedProvisioningQrResponse(responseText: String): ManagedProvisioningQrPayload {
        val response = gson.fromJson(responseText, ManagedProvisioningQrResponse::class.java)
        return ManagedProvisioningQrPayload(
            response.device?.let(::parseBootstrapDevice),
            response.qrCode.orEmpty().trim(),
            response.message.orEmpty().trim(),
            response.managedProvisioningReady == true,
            response.managedProvisioningMode.orEmpty().trim(),
        )
    }

    /**
     * Returns the raw body for any 2xx status. Any other status throws IllegalStateException with
     * the message from parseBootstrapError, or with fallbackError.
     */
    internal fun authenticatedJsonRequest(
        path: String,
        method: String,
        idToken: String,
        requestBody: String? = null,
        fallbackError: String
    ): String {
        // The trailing slash is stripped here, so path must begin with '/', as in "…/api" +
        // "/bootstrap".
        val baseUrl = backendBaseUrl("https://backend.example/api/").trim().trimEnd('/')
        val connection = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10000
            readTimeout = 10000
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $idToken")
            if (requestBody != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }

        return try {
            // The body has to be written before responseCode is read, because reading the status
            // sends the request and the output stream can no longer be opened after that.
            requestBody?.let { json ->
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                    writer.write(json)
                }
            }

            val statusCode = connection.responseCode
            val responseText = if (statusCode in 200..299) {
                connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } else {
                // A non-2xx reply may have no error stream, so the text becomes empty rather than
                // null.
                connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            }

            if (connection.responseCode !in 200..299) {
                error(parseBootstrapError(responseText, fallbackError))
            }
            responseText
        } finally {
            connection.disconnect()
        }
    }

    internal fun parseBillingUrlResponse(responseText: String): BillingUrlPayload {
        val response = gson.fromJson(responseText, BillingUrlResponse::class.java)
        return BillingUrlPayload(
            url = response.url.orEmpty().trim(),
            billing = parseBillingStatus(response.billing)
        )
    }

    internal fun parseBillingStatusResponse(responseText: String): BillingStatus {
        val response = gson.fromJson(responseText, BillingStatusResponse::class.java)
        return parseBillingStatus(response.billing)
    }

    internal fun parseGooglePlayBillingResponse(responseText: String): GooglePlayBillingResult {
        val response = gson.fromJson(responseText, BillingStatusResponse::class.java)
        return GooglePlayBillingResult(
            billing = parseBillingStatus(response.billing),
            message = response.message.trim()
        )
    }

    /**
     * A missing billing object yields BillingStatus() defaults, not the fallbacks below.
     */
    private fun parseBillingStatus(dto: BootstrapBillingStatus?): BillingStatus {
        if (dto == null) {
            return BillingStatus()
        }
        // A missing flag is read as active = true but as requiresSubscription = false.
        // stripeConfigured falls back to billingConfigured only when the field is absent.
        return BillingStatus(
            active = dto.active != false,
            requiresSubscription = dto.requiresSubscription == true,
            status = dto.status.orEmpty().trim().ifBlank { "trialing" },
            planName = dto.planName.orEmpty().trim().ifBlank { "Altania Family" },
            currency = dto.currency.orEmpty().trim().ifBlank { "eur" },
            monthlyPriceAmountCents = dto.monthlyPriceAmountCents ?: 295,
            trialStartedAtMs = dto.trialStartedAtMs ?: 0L,
            trialEndsAtMs = dto.trialEndsAtMs ?: 0L,
            trialDaysRemaining = dto.trialDaysRemaining ?: 0,
            currentPeriodEndMs = dto.currentPeriodEndMs ?: 0L,
            cancelAtPeriodEnd = dto.cancelAtPeriodEnd == true,
            billingConfigured = dto.billingConfigured == true,
            stripeConfigured = dto.stripeConfigured ?: (dto.billingConfigured == true),
            googlePlayConfigured = dto.googlePlayConfigured == true,
            googlePlayProductId = dto.googlePlayProductId.orEmpty().trim(),
            googlePlayBasePlanId = dto.googlePlayBasePlanId.orEmpty().trim(),
            paymentProvider = dto.paymentProvider.orEmpty().trim(),
            canManageSubscription = dto.canManageSubscription == true,
            redeemedTrialCodes = (dto.redeemedTrialCodes ?: emptyList())
                .map { it.trim() }
                .filter { it.isNotBlank() },
            message = dto.message.orEmpty().trim()
        )
    }

    internal fun parseBootstrapResponse(responseText: String): ManagedBootstrapPayload {
        val response = gson.fromJson(responseText, BootstrapResponse::class.java)
        return ManagedBootstrapPayload(
            accountEmail = response.profile?.email.orEmpty().trim(),
            accountDisplayName = response.profile?.displayName.orEmpty().trim(),
            families = (response.families ?: emptyList()).map { family ->
                ManagedBootstrapFamily(
                    id = family.id.orEmpty().ifBlank { "default" },
                    householdName = family.householdName.orEmpty().trim(),
                    parentName = family.parentName.orEmpty().trim(),
                    parentGuardianTwoName = family.parentGuardianTwoName.orEmpty().trim(),
                    secondaryParentInviteName = family.secondaryParentInviteName.orEmpty().trim(),
                    secondaryParentInviteEmail = family.secondaryParentInviteEmail.orEmpty().trim(),
                    secondaryParentInvitedAtMillis = family.secondaryParentInvitedAtMillis ?: 0L,
                    hasParentPin = family.hasParentPin == true,
                    parentPin = family.parentPin.orEmpty().replace(Regex("\\D"), "").take(6),
                    isDefault = family.isDefault == true,
                    children = parseBootstrapChildren(family.children, "", "", "", AgeBand.KIDS, true)
                )
            },
            activeFamilyId = response.activeFamilyId.orEmpty().ifBlank {
                // Uses the first family's raw id. A blank id becomes "default", which matches the
                // id that family receives in the mapping above.
                response.families.orEmpty().firstOrNull()?.id.orEmpty().ifBlank { "default" }
            },
            billing = parseBillingStatus(response.billing),
            devices = (response.devices ?: emptyList()).map(::parseBootstrapDevice)
        )
    }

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
                runCatching { AgeBand.valueOf(device.ageBand.orEmpty()) }.getOrDefault(AgeBand.KIDS),
                true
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

    /**
     * Every field is nullable and defaults to null, so an omitted value stays null rather than
     * becoming false, zero or empty. Readers must handle null for each field separately.
     */
    private data class BootstrapBillingStatus(
        val active: Boolean? = null,
        val requiresSubscription: Boolean? = null,
        val status: String? = null,
        val planName: String? = null,
        val currency: String? = null,
        val monthlyPriceAmountCents: Int? = null,
        val trialStartedAtMs: Long? = null,
        val trialEndsAtMs: Long? = null,
        val trialDaysRemaining: Int? = null,
        val currentPeriodEndMs: Long? = null,
        val cancelAtPeriodEnd: Boolean? = null,
        val billingConfigured: Boolean? = null,
        val stripeConfigured: Boolean? = null,
        val googlePlayConfigured: Boolean? = null,
        val googlePlayProductId: String? = null,
        val googlePlayBasePlanId: String? = null,
        val paymentProvider: String? = null,
        val canManageSubscription: Boolean? = null,
        val redeemedTrialCodes: List<String>? = null,
        val message: String? = null,
    )

    /**
     * Every field is nullable and defaults to null, so an instance can be built with no arguments,
     * and a missing value stays null rather than becoming false, zero or an empty string.
     */
    internal data class BootstrapChild(
        val id: String? = null,
        val name: String? = null,
        val dateOfBirthIso: String? = null,
        val ageBand: String? = null,
        val selected: Boolean? = null,
        val settings: BootstrapChildSettings? = null,
    )

    /**
     * Null here is kept distinct from false, zero or an empty list.
     */
    internal data class BootstrapChildSettings(
        val rewardVaultCapSeconds: Long? = null,
        val dailyRewardTargetSeconds: Long? = null,
        val chores: List<PhysicalChore>? = null,
        val rewardColumnVisible: Boolean? = null,
        val rewardCountdownEnabled: Boolean? = null,
        val choreStopwatchEnabled: Boolean? = null,
        val persistentRewardResetPolicy: String? = null,
        val dashboardLayout: String? = null,
        val dashboardPalette: String? = null,
        val youtubeKidsProLauncherEnabled: Boolean? = null,
        val safeYoutubeChannels: List<AllowedChannel>? = null,
        val screenTimePhases: List<BootstrapScreenTimePhase>? = null,
        val quietHours: BootstrapQuietHours? = null,
        val screenTimeEndMessage: String? = null,
        val appRules: List<ManagedAppRule>? = null,
        val parentSetupGuideCompleted: Boolean? = null,
    )

    /**
     * Every field is nullable with a null default, so a missing value reads as null and Kotlin
     * also generates a no-argument constructor. Timestamps use the Ms suffix for milliseconds.
     */
    private data class BootstrapDevice(
        val id: String? = null,
        val familyId: String? = null,
        val childName: String? = null,
        val childDateOfBirthIso: String? = null,
        val assignedChildren: List<BootstrapChild>? = null,
        val label: String? = null,
        val ageBand: String? = null,
        val installMode: String? = null,
        val deviceOwnerEnabled: Boolean? = null,
        val status: String? = null,
        val createdAtMs: Long? = null,
        val registeredAtMs: Long? = null,
        val linkedAtMs: Long? = null,
        val deactivatedAtMs: Long? = null,
        val qrReady: Boolean? = null,
        val provisioningStatus: String? = null,
        val lastSeenAtMs: Long? = null,
        val lastLocationLabel: String? = null,
        val lastLocationLatitude: Double? = null,
        val lastLocationLongitude: Double? = null,
        val lastLocationAccuracyMeters: Float? = null,
        val lastDeviceStatus: String? = null,
        val lastCommandAtMs: Long? = null,
        val lastCommandType: String? = null,
        val lastCommandStatus: String? = null,
        val appInventoryCount: Int? = null,
        val appInventoryUpdatedAtMs: Long? = null,
        val appInventory: List<BootstrapInstalledApp>? = null
    )

    /**
     * Error stays null when the body has no error field.
     */
    internal data class BootstrapErrorResponse(
        val error: String? = null
    )

    /**
     * A null children list is distinct from an empty one, so callers must check for both.
     */
    private data class BootstrapFamily(
        val id: String? = null,
        val householdName: String? = null,
        val parentName: String? = null,
        val parentGuardianTwoName: String? = null,
        val secondaryParentInviteName: String? = null,
        val secondaryParentInviteEmail: String? = null,
        val secondaryParentInvitedAtMillis: Long? = null,
        val hasParentPin: Boolean? = null,
        val parentPin: String? = null,
        val isDefault: Boolean? = null,
        val children: List<BootstrapChild>? = null
    )

    /**
     * The icon is held as Base64 text and is not decoded here.
     */
    private data class BootstrapInstalledApp(
        val packageName: String? = null,
        val label: String? = null,
        val iconBase64: String? = null,
        val isSystemApp: Boolean? = null
    )

    private data class BootstrapProfile(
        val email: String? = null,
        val displayName: String? = null
    )

    // Nested data holders for bootstrap responses and the child device registry.
    /**
     * Every field defaults to null, so any value may be absent and callers must null-check each
     * one before use.
     */
    internal data class BootstrapScreenTimePhase(
        val id: String? = null,
        val label: String? = null,
        val dayOfWeek: Int? = null,
        val startMinuteOfDay: Int? = null,
        val endMinuteOfDay: Int? = null,
        val startHour: Int? = null,
        val endHour: Int? = null,
        val rewardAllowanceSeconds: Long? = null,
        val enabled: Boolean? = null,
        val rewardAppsEnabled: Boolean? = null,
        val screenTimeEndMessageEnabled: Boolean? = null
    )

    internal data class BootstrapQuietHours(
        val enabled: Boolean? = null,
        val startHour: Int? = null,
        val endHour: Int? = null
    )

    /**
     * A null list is distinct from an empty one.
     */
    private data class BootstrapResponse(
        val profile: BootstrapProfile? = null,
        val families: List<BootstrapFamily>? = null,
        val activeFamilyId: String? = null,
        val billing: BootstrapBillingStatus? = null,
        val devices: List<BootstrapDevice>? = null
    )

    /**
     * Fields default to empty strings and false rather than null, so a value may be blank without
     * being null.
     */
    internal data class ChildDeviceRegistryInstalledApp(
        val packageName: String = "",
        val label: String = "",
        val iconBase64: String = "",
        val isSystemApp: Boolean = false
    )

    /*
     * Request data classes for syncing a child device registry and for claiming a child link,
     * with their default values.
     */
    /**
     * Every field has a default, so callers can set only what they know; timestamps default to 0,
     * lists to empty, and familyId to the literal "default".
     */
    data class ChildDeviceRegistrySyncRequest(
        val familyId: String = "default",
        val householdName: String = "",
        val parentName: String = "",
        val parentGuardianTwoName: String = "",
        val parentPin: String = "",
        val childName: String = "",
        val childDateOfBirthIso: String = "",
        val ageBand: String = "KIDS",
        val assignedChildren: List<SetupChildRequest> = emptyList(),
        val deviceLabel: String = "",
        val appInventory: List<ChildDeviceRegistryInstalledApp> = emptyList(),
        val appInventoryUpdatedAtMs: Long = 0L,
        val installMode: String = "",
        val deviceOwnerEnabled: Boolean = false,
        val provisioningStatus: String = "",
        val appVersion: String = "",
        val packageName: String = "",
        val platform: String = "android",
        val lastSeenAtMs: Long = 0L,
        val lastDeviceStatus: String = "",
    )

    /**
     * Holds only device identity fields, with no family, parent or child data, and the same
     * "android" platform default as the sync request.
     */
    data class ChildLinkClaimRequest(
        val deviceLabel: String = "",
        val appVersion: String = "",
        val packageName: String = "",
        val platform: String = "android",
        val installMode: String = "",
    )

    /**
     * Every field is nullable and defaults to null, so a reply missing any field still builds;
     * callers must null-check each value before use.
     */
    internal data class ChildLinkClaimResponse(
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

    /**
     * Every field has a default, so Kotlin also generates a no-argument constructor; familyId
     * falls back to "default" and createNewFamily to false unless set.
     */
    internal data class HouseholdSyncRequest(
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
    internal data class DeviceAssignmentsPatchRequest(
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
    internal data class GooglePlayPurchaseRequest(
        val purchaseToken: String = "",
        val productId: String = "",
        val packageName: String = "",
        val orderId: String = "",
    )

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

    /**
     * Defaults put startHour above endHour, so the window runs from 19 to 7 across midnight.
     */
    internal data class QuietHoursRequest(
        val enabled: Boolean = true,
        val startHour: Int = 19,
        val endHour: Int = 7
    )

    /**
     * The minute fields default to -1, outside the 0 to 1439 minute-of-day range, alongside
     * separate hour fields.
     */
    internal data class ScreenTimePhaseRequest(
        val id: String = "",
        val label: String = "",
        val dayOfWeek: Int = 0,
        val startMinuteOfDay: Int = -1,
        val endMinuteOfDay: Int = -1,
        val startHour: Int = 0,
        val endHour: Int = 0,
        val rewardAllowanceSeconds: Long = 0,
        val enabled: Boolean = true,
        val rewardAppsEnabled: Boolean = true,
        val screenTimeEndMessageEnabled: Boolean? = null
    )

    internal data class SetupChildRequest(
        val id: String = "",
        val name: String = "",
        val dateOfBirthIso: String = "",
        val ageBand: String = "KIDS",
        val selected: Boolean = true,
        val settings: SetupChildSettingsRequest? = null
    )

    /**
     * Every field defaults to null, so a no-argument instance carries no settings, and copy() can
     * set fields one at a time.
     */
    // Holder for the child settings; every field is optional.
    internal data class SetupChildSettingsRequest(
        val rewardVaultCapSeconds: Long? = null,
        val dailyRewardTargetSeconds: Long? = null,
        val chores: List<PhysicalChore>? = null,
        val rewardColumnVisible: Boolean? = null,
        val rewardCountdownEnabled: Boolean? = null,
        val choreStopwatchEnabled: Boolean? = null,
        val persistentRewardResetPolicy: String? = null,
        val dashboardLayout: String? = null,
        val dashboardPalette: String? = null,
        val youtubeKidsProLauncherEnabled: Boolean? = null,
        val safeYoutubeChannels: List<AllowedChannel>? = null,
        val screenTimePhases: List<ScreenTimePhaseRequest>? = null,
        val quietHours: QuietHoursRequest? = null,
        val screenTimeEndMessage: String? = null,
        val appRules: List<ManagedAppRule>? = null,
        val parentSetupGuideCompleted: Boolean? = null,
    )

}
