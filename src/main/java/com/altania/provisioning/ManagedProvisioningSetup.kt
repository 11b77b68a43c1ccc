/*
 * Builds a managed-provisioning setup seed and applies it to the family repository. Each seed
 * field comes from app restrictions first, falling back to shared preferences in device-protected
 * storage. captureProvisioningExtras fills those preferences from provisioning intent extras, and
 * ensureSeedPayloadCached fills them from the backend setup-seed endpoint when only a token is
 * known. importSeedIfNeeded imports the decoded payload into FamilyGuardRepository once per
 * payload hash, imports it again when seeded state looks lost, and may restart managed setup. The
 * remaining predicates read the seed together with FamilyGuardState to decide whether setup
 * context exists and whether managed setup must be re-entered.
 */
package com.altania.provisioning

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.RestrictionsManager
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import com.altania.auth.backendBaseUrl
import com.lorriRix.data.FamilyGuardRepository
import com.lorriRix.model.DesktopSetupPayload
import com.lorriRix.model.DeviceRole
import com.lorriRix.model.FamilyGuardState
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ManagedProvisioningSetup {
    private const val PREFS_NAME = "altania_managed_provisioning"
    private const val KEY_SETUP_TOKEN = "setupToken"
    private const val KEY_DEVICE_ID = "deviceId"
    private const val KEY_SETUP_PAYLOAD = "setupPayload"
    private const val KEY_PARENT_EMAIL = "parentEmail"
    private const val KEY_DEVICE_LABEL = "deviceLabel"
    private const val KEY_INSTALL_MODE = "installMode"
    private const val KEY_SETUP_ROUTE = "setupRoute"
    /**
     * Holds the hash of the last payload imported successfully, so the same payload is not
     * imported again on later calls.
     */
    private const val KEY_LAST_SETUP_HASH = "last_setup_hash"
    const val SETUP_ROUTE_CHILD_LINK_CODE = "CHILD_LINK_CODE"
    const val EXTRA_LOCAL_PROVISIONING_HANDOFF = "com.altania.extra.LOCAL_PROVISIONING_HANDOFF"
    const val EXTRA_LAUNCHED_AS_SETUP_ACTION = "com.google.android.apps.work.clouddpc.EXTRA_LAUNCHED_AS_SETUP_ACTION"
    /**
     * Shared by the base64 payload decoding in readSeed and the parsing of the HTTP response in
     * fetchSetupSeed.
     */
    private val gson = Gson()

    /**
     * Merged view of restrictions and stored preferences in which a blank string means the value
     * is absent; setupPayload is null when the base64 text is blank or fails to decode.
     */
    data class Seed(
        val setupToken: String,
        val deviceId: String,
        val setupPayloadBase64: String,
        val setupPayload: DesktopSetupPayload?,
        val parentEmail: String,
        val deviceLabel: String,
        val installMode: String,
        val setupRoute: String,
    )

    /**
     * Every parameter has a default, so Kotlin generates a no-arg constructor, and fields missing
     * from the JSON stay empty strings instead of null.
     */
    data class SetupSeedResponse(
        val deviceId: String = "",
        val setupPayloadBase64: String = "",
        val parentEmail: String = "",
        val deviceLabel: String = "",
        val installMode: String = "",
        val setupRoute: String = "",
    )

    /**
     * For each field, the restriction value is used when it is non-blank, otherwise the stored
     * preference, and the result is trimmed; e.g. restriction deviceId "  " and stored "abc " give
     * "abc".
     */
    fun readSeed(context: Context): Seed? {
        // Device-protected storage lets these preferences be read before the user first unlocks
        // the device.
        val seedContext = provisioningContext(context)
        val restrictionsManager = context.getSystemService(RestrictionsManager::class.java)
        // Without a RestrictionsManager an empty bundle is used, so the stored preferences alone
        // supply every value.
        val restrictions = restrictionsManager?.applicationRestrictions ?: Bundle.EMPTY
        val prefs = seedContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val setupToken = restrictions.getString(KEY_SETUP_TOKEN).orEmpty().ifBlank {
            prefs.getString(KEY_SETUP_TOKEN, "").orEmpty()
        }.trim()
        val deviceId = restrictions.getString(KEY_DEVICE_ID).orEmpty().ifBlank {
            prefs.getString(KEY_DEVICE_ID, "").orEmpty()
        }.trim()
        val setupPayloadBase64 = restrictions.getString(KEY_SETUP_PAYLOAD).orEmpty().ifBlank {
            prefs.getString(KEY_SETUP_PAYLOAD, "").orEmpty()
        }.trim()
        val parentEmail = restrictions.getString(KEY_PARENT_EMAIL).orEmpty().ifBlank {
            prefs.getString(KEY_PARENT_EMAIL, "").orEmpty()
        }.trim()
        val deviceLabel = restrictions.getString(KEY_DEVICE_LABEL).orEmpty().ifBlank {
            prefs.getString(KEY_DEVICE_LABEL, "").orEmpty()
        }.trim()
        val installMode = restrictions.getString(KEY_INSTALL_MODE).orEmpty().ifBlank {
            prefs.getString(KEY_INSTALL_MODE, "").orEmpty()
        }.trim()
        val setupRoute = restrictions.getString(KEY_SETUP_ROUTE).orEmpty().ifBlank {
            prefs.getString(KEY_SETUP_ROUTE, "").orEmpty()
        }.trim()
        // Returns null only when all seven fields are blank; a seed with just a label or just an
        // email is still returned.
        if (
            setupToken.isBlank() &&
            deviceId.isBlank() &&
            setupPayloadBase64.isBlank() &&
            parentEmail.isBlank() &&
            deviceLabel.isBlank() &&
            installMode.isBlank() &&
            setupRoute.isBlank()
        ) {
            return null
        }
        // Malformed base64 or JSON is caught, leaving setupPayload null while the raw string is
        // still kept in the seed.
        val setupPayload = setupPayloadBase64.takeIf { it.isNotBlank() }?.let {
            runCatching {
                val decoded = Base64.decode(it, Base64.URL_SAFE or Base64.NO_WRAP)
                gson.fromJson(decoded.decodeToString(), DesktopSetupPayload::class.java)
            }.getOrNull()
        }
        return Seed(
            setupToken = setupToken,
            deviceId = deviceId,
            setupPayloadBase64 = setupPayloadBase64,
            setupPayload = setupPayload,
            parentEmail = parentEmail,
            deviceLabel = deviceLabel,
            installMode = installMode,
            setupRoute = setupRoute,
        )
    }

    /**
     * Persists seed values delivered with the provisioning intent so readSeed can find them later.
     */
    fun captureProvisioningExtras(context: Context, intentExtras: Bundle?) {
        if (intentExtras == null) return
        // Prefer the nested admin extras bundle when provisioning supplies one.
        val extras = intentExtras.getBundle(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE) ?: intentExtras
        val setupPayload = extras.getString(KEY_SETUP_PAYLOAD).orEmpty().trim()
        val setupToken = extras.getString(KEY_SETUP_TOKEN).orEmpty().trim()
        val deviceId = extras.getString(KEY_DEVICE_ID).orEmpty().trim()
        val installMode = extras.getString(KEY_INSTALL_MODE).orEmpty().trim()
        val setupRoute = extras.getString(KEY_SETUP_ROUTE).orEmpty().trim()
        val parentEmail = extras.getString(KEY_PARENT_EMAIL).orEmpty().trim()
        val deviceLabel = extras.getString(KEY_DEVICE_LABEL).orEmpty().trim()
        // Parent email and device label alone are not enough to trigger a write.
        if (setupPayload.isBlank() && setupToken.isBlank() && deviceId.isBlank() && installMode.isBlank() && setupRoute.isBlank()) {
            return
        }
        // Payload, token and device id are written only when non-blank, so earlier values survive;
        // the other four keys are always overwritten, even with blanks.
        provisioningContext(context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .apply {
                if (setupPayload.isNotBlank()) putString(KEY_SETUP_PAYLOAD, setupPayload)
                if (setupToken.isNotBlank()) putString(KEY_SETUP_TOKEN, setupToken)
                if (deviceId.isNotBlank()) putString(KEY_DEVICE_ID, deviceId)
                putString(KEY_PARENT_EMAIL, parentEmail)
                putString(KEY_DEVICE_LABEL, deviceLabel)
                putString(KEY_INSTALL_MODE, installMode)
                putString(KEY_SETUP_ROUTE, setupRoute)
            }
            .apply()
    }

    /**
     * Returns the current seed when it already has both a payload and a device id, or when it has
     * no token to fetch with; a missing seed yields null.
     */
    suspend fun ensureSeedPayloadCached(context: Context): Seed? {
        val currentSeed = readSeed(context)
        if (
            currentSeed != null &&
            currentSeed.setupPayloadBase64.isNotBlank() &&
            currentSeed.deviceId.isNotBlank()
        ) {
            return currentSeed
        }
        if (currentSeed != null && currentSeed.setupToken.isBlank()) {
            return currentSeed
        }
        val prefs = provisioningContext(context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The seed's token prefers the managed restriction and falls back to the stored one.
        val setupToken = currentSeed?.setupToken.orEmpty()
        if (setupToken.isBlank()) return null
        // A failed fetch returns null even when a partial seed exists.
        val response = fetchSetupSeed(setupToken) ?: return null
        // All six fetched fields overwrite the stored ones, blanks included, and the token is left
        // as stored.
        prefs.edit()
            .putString(KEY_DEVICE_ID, response.deviceId.trim())
            .putString(KEY_SETUP_PAYLOAD, response.setupPayloadBase64.trim())
            .putString(KEY_PARENT_EMAIL, response.parentEmail.trim())
            .putString(KEY_DEVICE_LABEL, response.deviceLabel.trim())
            .putString(KEY_INSTALL_MODE, response.installMode.trim())
            .putString(KEY_SETUP_ROUTE, response.setupRoute.trim())
            .apply()
        // Reading back through readSeed means non-blank restriction values still take precedence
        // over the fetched ones.
        return readSeed(context)
    }

    /**
     * Applies the seed context, imports the payload when needed and restarts managed setup when
     * required; returns null only when there is no seed or the import fails.
     */
    fun importSeedIfNeeded(context: Context, repository: FamilyGuardRepository): Seed? {
        val seed = readSeed(context) ?: return null
        repository.applyManagedSeedContext(
            seedDeviceId = seed.deviceId,
            seedParentEmail = seed.parentEmail,
            isKioskSeed = seed.installMode.equals("KIOSK", ignoreCase = true),
        )
        // The install mode is compared case-insensitively, so "kiosk" and "KIOSK" both set the
        // kiosk role flag.
        if (seed.installMode.equals("KIOSK", ignoreCase = true)) {
            ManagedInstallBootstrap.setKioskRoleActive(appContext = context, active = true)
        }
        val payloadValue = seed.setupPayloadBase64.takeIf { it.isNotBlank() }
        if (payloadValue != null) {
            val prefs = provisioningContext(context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val hash = sha256(payloadValue)
            // Skip re-importing an already applied payload unless local state needs restoring.
            val alreadyImported = prefs.getString(KEY_LAST_SETUP_HASH, null) == hash
            val currentState = repository.state.value
            val shouldRestoreSeededState = shouldRestoreSeededState(currentState, seed)
            if (!alreadyImported || shouldRestoreSeededState) {
                // A completed child-tablet install refreshes its child-linked payload with the
                // seed's parent email and device id; any other state gets a full desktop import.
                val imported = if (currentState.onboardingComplete && currentState.isChildTabletInstall) {
                    repository.refreshChildLinkedSetupPayload(
                        payloadValue = payloadValue,
                        parentEmail = seed.parentEmail,
                        deviceId = seed.deviceId,
                    )
                } else {
                    repository.importDesktopSetupPayload(payloadValue)
                }
                // The hash is not recorded on failure, so the next call tries the import again.
                if (!imported) {
                    return null
                }
                prefs.edit().putString(KEY_LAST_SETUP_HASH, hash).apply()
            }
        }
        // Uses the repository state as it stands after the import.
        if (shouldReenterManagedSetup(context, repository.state.value)) {
            repository.beginManagedProvisioningSetup(
                force = false,
            )
        }
        // The seed's device id and parent email are applied again after the import and any setup
        // restart.
        repository.applyManagedSeedContext(
            seedDeviceId = seed.deviceId,
            seedParentEmail = seed.parentEmail,
            isKioskSeed = seed.installMode.equals("KIOSK", ignoreCase = true),
        )
        return seed
    }

    /**
     * True when any seed field other than the device label is non-blank, or when the state shows
     * active managed provisioning, a pending draft or child profiles, or when the kiosk role flag
     * is set.
     */
    fun hasSecureSetupContext(
        context: Context,
        state: FamilyGuardState? = null,
    ): Boolean {
        val seed = readSeed(context)
        return when {
            !seed?.setupToken.isNullOrBlank() -> true
            !seed?.setupPayloadBase64.isNullOrBlank() -> true
            !seed?.deviceId.isNullOrBlank() -> true
            !seed?.parentEmail.isNullOrBlank() -> true
            !seed?.installMode.isNullOrBlank() -> true
            !seed?.setupRoute.isNullOrBlank() -> true
            state?.managedProvisioningActive == true -> true
            state?.pendingSetupDraft != null -> true
            state?.childProfiles.orEmpty().isNotEmpty() -> true
            ManagedInstallBootstrap.isKioskRoleActive(context) -> true
            else -> false
        }
    }

    /**
     * True for a seed payload or token, or for a pending draft that has a control token, at least
     * one child draft and a parent name.
     */
    fun requiresImportedFamilyState(
        context: Context,
        state: FamilyGuardState? = null,
    ): Boolean {
        val seed = readSeed(context)
        return when {
            !seed?.setupPayloadBase64.isNullOrBlank() -> true
            !seed?.setupToken.isNullOrBlank() -> true
            state?.pendingSetupDraft?.deviceControlToken?.isNotBlank() == true &&
                state.pendingSetupDraft.resolvedChildDrafts().isNotEmpty() &&
                state.pendingSetupDraft.parentName.isNotBlank() -> true
            else -> false
        }
    }

    /**
     * All four groups must hold, and each group accepts either saved state or values from the
     * pending draft.
     */
    fun hasUsableManagedState(
        context: Context,
        state: FamilyGuardState,
    ): Boolean {
        val hasParent = state.parentName.isNotBlank() ||
            state.parentGuardianTwoName.isNotBlank() ||
            state.googleControl.accountEmail.isNotBlank() ||
            state.pendingSetupDraft?.parentName?.isNotBlank() == true ||
            state.pendingSetupDraft?.parentGuardianTwoName?.isNotBlank() == true
        val hasHousehold = state.householdName.isNotBlank() ||
            state.pairingState.linkedHouseholdName.isNotBlank() ||
            state.activeFamilyId.isNotBlank() ||
            state.pendingSetupDraft?.householdName?.isNotBlank() == true
        val hasChildren = state.childProfiles.isNotEmpty() ||
            state.pendingSetupDraft?.resolvedChildDrafts().orEmpty().isNotEmpty()
        val hasDeviceIdentity = state.backendDeviceId.isNotBlank() ||
            state.deviceControlToken.isNotBlank() ||
            state.pendingSetupDraft?.deviceControlToken?.isNotBlank() == true
        return hasParent && hasHousehold && hasChildren && hasDeviceIdentity
    }

    /**
     * The checks run in order: no setup context gives false, a pending draft gives true, and
     * otherwise the result is true for any non-child role or for a child device lacking usable
     * state. A child device with complete state gives false.
     */
    fun shouldReenterManagedSetup(
        context: Context,
        state: FamilyGuardState,
    ): Boolean {
        if (!hasSecureSetupContext(context, state)) {
            return false
        }
        if (state.pendingSetupDraft != null) {
            return true
        }
        return state.effectiveInstalledDeviceRole != DeviceRole.CHILD_DEVICE ||
            !hasUsableManagedState(context, state)
    }

    /**
     * A fresh install (not onboarded, no draft, no children) always needs restoring. Otherwise
     * only child-tablet installs with some device identity qualify, and only when the parent,
     * household or children are missing.
     */
    private fun shouldRestoreSeededState(
        state: FamilyGuardState,
        seed: Seed,
    ): Boolean {
        if (!state.onboardingComplete && state.pendingSetupDraft == null && state.childProfiles.isEmpty()) {
            return true
        }
        if (!state.isChildTabletInstall) return false
        val hasDeviceIdentity = state.deviceControlToken.isNotBlank() ||
            state.backendDeviceId.isNotBlank() ||
            seed.deviceId.isNotBlank() ||
            seed.setupPayload?.deviceControlToken?.isNotBlank() == true
        if (!hasDeviceIdentity) return false
        return (state.parentName.isBlank() && state.parentGuardianTwoName.isBlank()) ||
            (state.householdName.isBlank() && state.pairingState.linkedHouseholdName.isBlank()) ||
            state.childProfiles.isEmpty()
    }

    fun hasProvisioningSeed(context: Context): Boolean {
        return readSeed(context) != null
    }

    /**
     * Returns URL-safe base64 with padding kept, so the 32-byte digest becomes a 44-character
     * string.
     */
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        return Base64.encodeToString(
            digest.digest(value.toByteArray(Charsets.UTF_8)),
            Base64.URL_SAFE or Base64.NO_WRAP,
        )
    }

    private fun provisioningContext(context: Context): Context {
        return context.createDeviceProtectedStorageContext() ?: context
    }

    /**
     * Runs the blocking HTTP call on the IO dispatcher and maps every failure to null.
     */
    private suspend fun fetchSetupSeed(setupToken: String): SetupSeedResponse? = withContext(Dispatchers.IO) {
        val baseUrl = backendBaseUrl("https://provisioning-api.example/api/").trim().trimEnd('/')
        // Encoding keeps characters such as "/" in the token inside a single path segment.
        val encodedToken = Uri.encode(setupToken)
        val connection = (URL("$baseUrl/provisioning/setup-seed/$encodedToken").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 10_000
            useCaches = false
            setRequestProperty("Accept", "application/json")
        }
        try {
            val responseCode = connection.responseCode
            // A non-2xx status returns null; the finally block still disconnects.
            if (responseCode !in 200..299) return@withContext null
            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // Gson returns null for an empty body, which the caller treats as a failed fetch.
            gson.fromJson(body, SetupSeedResponse::class.java)
        } catch (_: Exception) {
            null
        } finally {
            connection.disconnect()
        }
    }
}
