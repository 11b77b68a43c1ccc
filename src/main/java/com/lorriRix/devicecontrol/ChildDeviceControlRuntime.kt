package com.lorriRix.devicecontrol

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.altania.auth.AltaniaFamilyBootstrapClient
import com.google.firebase.auth.FirebaseAuth
import com.lorriRix.model.FamilyGuardState
import com.lorriRix.model.ProtectionState
import java.security.MessageDigest
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The child tablet's side of the parent's device actions: it sends the tablet's telemetry, polls the
 * family backend's device-control API for the parent's commands with the device's deviceControlToken,
 * runs each command and reports its result.
 */
object ChildDeviceControlRuntime {
    private const val DEFAULT_POLL_INTERVAL_MS = 15_000L
    private const val FIND_ME_DEFAULT_SECONDS = 30
    private const val LOCATE_TIMEOUT_MS = 30_000L

    @Volatile
    private var nextPollAtMs = 0L

    /** The device token of the last poll: a tablet linked anew polls at once. */
    @Volatile
    private var polledToken = ""

    /** How long the backend asked the tablet to wait before its next poll. */
    val pollDelayMs: Long
        get() = (nextPollAtMs - System.currentTimeMillis()).coerceIn(1_000L, DEFAULT_POLL_INTERVAL_MS * 4)

    /**
     * On a linked child tablet whose poll is due: sends telemetry, then runs and reports every command
     * that waits for it.
     */
    suspend fun pollIfNeeded(
        context: Context,
        state: FamilyGuardState,
        hardeningSnapshot: ProtectionState,
        usageAccessGranted: Boolean,
        reason: String,
    ) {
        val token = state.deviceControlToken.trim()
        if (!state.isChildTabletInstall || token.isBlank() || token == polledToken && System.currentTimeMillis() < nextPollAtMs) return
        polledToken = token
        nextPollAtMs = System.currentTimeMillis() + DEFAULT_POLL_INTERVAL_MS
        sendTelemetry(context, state, hardeningSnapshot.copy(usageAccessEnabled = usageAccessGranted), reason, includeInventory = false)
        val body = request("GET", "device-control/commands", token, null)
        val batch = AltaniaFamilyBootstrapClient.gson.fromJson(body, ChildDeviceCommandBatchResponse::class.java)
        if (!batch.ok) return
        val poll = AltaniaFamilyBootstrapClient.gson.fromJson(body, ChildDeviceCommandPollResponse::class.java)
        poll.commands.forEach { command ->
            val update = runCommand(context, state, command)
            request("POST", "device-control/commands/${command.id}", token, update)
        }
        nextPollAtMs = System.currentTimeMillis() + (poll.pollAfterMs ?: DEFAULT_POLL_INTERVAL_MS)
    }

    /**
     * Sends the tablet's snapshot; with [includeInventory], its installed apps too.
     */
    suspend fun sendTelemetry(
        context: Context,
        state: FamilyGuardState,
        hardeningSnapshot: ProtectionState,
        reason: String,
        includeInventory: Boolean,
    ) {
        val now = System.currentTimeMillis()
        val telemetry = ChildDeviceTelemetryRequest(reason = reason, sentAtMs = now, device = snapshot(context, state, hardeningSnapshot, includeInventory, now))
        val body = request("POST", "device-control/telemetry", state.deviceControlToken.trim(), telemetry)
        AltaniaFamilyBootstrapClient.gson.fromJson(body, ChildDeviceTelemetryResponse::class.java)?.pollAfterMs?.let { delay ->
            nextPollAtMs = minOf(nextPollAtMs, now + delay)
        }
    }

    private suspend fun runCommand(context: Context, state: FamilyGuardState, command: ChildDeviceCommand): ChildDeviceCommandUpdateRequest {
        val type = command.type.trim().lowercase()
        val now = System.currentTimeMillis()
        return when (type) {
            "find_me" -> {
                val seconds = (command.details["durationSeconds"] as? Number)?.toInt() ?: FIND_ME_DEFAULT_SECONDS
                val result = FindMeResponder.trigger(context, state.activeChild?.name.orEmpty(), seconds)
                ChildDeviceCommandUpdateRequest(
                    type = type,
                    status = result.status,
                    message = result.message,
                    reportedAtMs = now,
                    details = result.details.filterValues { it != null }.mapValues { it.value!! },
                )
            }
            "locate" -> {
                val attempt = locate(context)
                val fix = attempt.snapshot
                ChildDeviceCommandUpdateRequest(
                    type = type,
                    status = attempt.status,
                    message = attempt.message,
                    reportedAtMs = System.currentTimeMillis(),
                    locationLabel = fix?.let { "%.5f, %.5f".format(it.latitude, it.longitude) }.orEmpty(),
                    latitude = fix?.latitude,
                    longitude = fix?.longitude,
                    accuracyMeters = fix?.accuracyMeters,
                )
            }
            "screenshot_request", "camera_shot_request" -> {
                // Android lets no app capture the screen or the camera unseen: the tablet shows a notice
                // and the capture waits for someone there.
                ChildDeviceCommandNotifier.showManualCaptureFallback(context, type)
                ChildDeviceCommandUpdateRequest(
                    type = type,
                    status = "manual_required",
                    message = "The tablet needs someone to approve this capture on screen.",
                    reportedAtMs = now,
                )
            }
            else -> ChildDeviceCommandUpdateRequest(type = type, status = "unsupported", message = "This tablet does not know the command \"$type\".", reportedAtMs = now)
        }
    }

    private suspend fun locate(context: Context): ChildDeviceLocationAttempt {
        if (!hasLocationPermission(context)) {
            return ChildDeviceLocationAttempt(status = "failed", message = "Location permission is not granted on this tablet.")
        }
        val manager = context.getSystemService(LocationManager::class.java)
            ?: return ChildDeviceLocationAttempt(status = "unsupported", message = "This tablet has no location service.")
        val provider = listOf(LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }
            ?: return ChildDeviceLocationAttempt(status = "failed", message = "Location is turned off on this tablet.")
        val location = withTimeoutOrNull(LOCATE_TIMEOUT_MS) {
            suspendCancellableCoroutine { continuation ->
                val signal = CancellationSignal()
                continuation.invokeOnCancellation { signal.cancel() }
                manager.getCurrentLocation(provider, signal, ContextCompat.getMainExecutor(context)) { continuation.resume(it) }
            }
        } ?: manager.getLastKnownLocation(provider)
            ?: return ChildDeviceLocationAttempt(status = "failed", message = "The tablet could not get a location fix.")
        val snapshot = ChildDeviceLocationSnapshot(
            latitude = location.latitude,
            longitude = location.longitude,
            accuracyMeters = location.accuracy.takeIf { location.hasAccuracy() },
            provider = provider,
            capturedAtMs = location.time,
        )
        return ChildDeviceLocationAttempt(snapshot = snapshot, status = "completed", message = "Location found.")
    }

    private fun hasLocationPermission(context: Context): Boolean =
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

    private fun snapshot(
        context: Context,
        state: FamilyGuardState,
        protection: ProtectionState,
        includeInventory: Boolean,
        now: Long,
    ): ChildDeviceSnapshot {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        val child = state.activeChild
        val firebaseUser = runCatching { FirebaseAuth.getInstance().currentUser }.getOrNull()
        return ChildDeviceSnapshot(
            installationId = installationId(context),
            backendDeviceId = state.backendDeviceId,
            androidIdHash = MessageDigest.getInstance("SHA-256").digest(androidId.toByteArray()).joinToString("") { "%02x".format(it) },
            packageName = context.packageName,
            versionName = packageInfo.versionName.orEmpty(),
            versionCode = packageInfo.longVersionCode,
            manufacturer = Build.MANUFACTURER.orEmpty(),
            model = Build.MODEL.orEmpty(),
            sdkInt = Build.VERSION.SDK_INT,
            householdName = state.householdName,
            childId = child?.id.orEmpty(),
            childName = child?.name.orEmpty(),
            parentEmailHint = state.googleControl.accountEmail,
            deviceRole = state.deviceRole.name,
            installMode = state.installMode.name,
            restrictionMode = state.activeRestrictionMode?.name.orEmpty(),
            onboardingComplete = state.onboardingComplete,
            managedProvisioningActive = state.managedProvisioningActive,
            deviceOwnerEnabled = protection.deviceOwnerEnabled,
            accessibilityEnabled = protection.accessibilityEnabled,
            overlayEnabled = protection.overlayEnabled,
            batteryOptimizationIgnored = protection.batteryOptimizationIgnored,
            parentToolsUnlocked = state.parentToolsUnlockExpiresAtMillis > now,
            firebaseSignedIn = firebaseUser != null,
            firebaseUid = firebaseUser?.uid.orEmpty(),
            lastForegroundPackage = child?.usageSessions?.maxByOrNull { it.startedAt }?.packageName.orEmpty(),
            capabilities = ChildDeviceCapabilities(findMe = true, locate = hasLocationPermission(context), screenshot = false, cameraShot = false),
            appInventory = if (includeInventory) {
                ChildDeviceAppInventorySnapshot(capturedAtMs = now, apps = state.installedApps.sortedWith(InstalledAppPackageComparator()))
            } else {
                null
            },
        )
    }

    private fun installationId(context: Context): String {
        val prefs = context.getSharedPreferences("altania_device_control", Context.MODE_PRIVATE)
        return prefs.getString("installation_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("installation_id", it).apply()
        }
    }

    private suspend fun request(method: String, route: String, token: String, payload: Any?): String = withContext(Dispatchers.IO) {
        AltaniaFamilyBootstrapClient.authenticatedJsonRequest(
            path = "/$route",
            method = method,
            idToken = token,
            requestBody = payload?.let { AltaniaFamilyBootstrapClient.gson.toJson(it) },
            fallbackError = "The family backend refused the device-control request.",
        )
    }
}
