package com.lorriRix.data

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.SystemClock
import android.util.Base64
import com.altania.auth.AltaniaFamilyBootstrapClient
import com.altania.auth.AltaniaGoogleAuth
import com.altania.admin.AltaniaAdmin
import com.altania.auth.ManagedBootstrapPayload
import com.altania.normalmode.ChildTabletMode
import com.altania.normalmode.NormalModeCoordinator
import com.google.gson.Gson
import com.altania.auth.ChildLinkClaimPayload
import com.lorriRix.devicecontrol.ChildDeviceControlRuntime
import com.lorriRix.platform.HardeningInspector
import com.lorriRix.model.ActiveAppTimerSnapshot
import com.lorriRix.model.AlertLevel
import com.lorriRix.model.AllowedChannel
import com.lorriRix.model.AppAccessCategory
import com.lorriRix.model.AppThemeMode
import com.lorriRix.model.BillingStatus
import com.lorriRix.model.ChildDashboardLayout
import com.lorriRix.model.ChildProfile
import com.lorriRix.model.ChoreStatus
import com.lorriRix.model.DashboardAlert
import com.lorriRix.model.DesktopSetupPayload
import com.lorriRix.model.DeviceRole
import com.lorriRix.model.FamilyGuardState
import com.lorriRix.model.GraceUnlock
import com.lorriRix.model.InstallMode
import com.lorriRix.model.InstalledApp
import com.lorriRix.model.ManagedAppRule
import com.lorriRix.model.PairingMode
import com.lorriRix.model.ParentDeviceAction
import com.lorriRix.model.ParentDeviceActionArtifact
import com.lorriRix.model.ParentDeviceActionOutcome
import com.lorriRix.model.PhysicalChore
import com.lorriRix.model.ParentDeviceRecord
import com.lorriRix.model.PendingParentInvite
import com.lorriRix.model.PolicyDecision
import com.lorriRix.model.ProtectionState
import com.lorriRix.model.ProvisioningMethod
import com.lorriRix.model.QuietHours
import com.lorriRix.model.ScreenTimePhase
import com.lorriRix.model.SetupChildDraft
import com.lorriRix.model.SetupDraft
import com.lorriRix.model.ThemePalettePreset
import com.lorriRix.model.UsageSession
import com.lorriRix.model.UsageType
import com.lorriRix.model.YouTubeKidsProCategory
import com.lorriRix.model.YouTubeKidsProWatchEntry
import com.lorriRix.model.resolveFamilyScopedKey
import com.lorriRix.model.withSetupSettings
import com.lorriRix.platform.PrivateDnsHardening
import com.lorriRix.platform.StartupReadiness
import com.lorriRix.platform.childRestrictedPackageNames
import com.lorriRix.platform.isHiddenCoreInfrastructurePackage
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

private val PAUSED_SCREEN_CLOCK_PACKAGES = setOf(
    "com.google.android.deskclock",
    "com.android.deskclock",
    "com.sec.android.app.clockpackage",
    "com.lenovo.deskclock",
    "com.coloros.alarmclock",
    "com.oneplus.deskclock",
)

/**
 * Matching trims and lowercases first; besides the listed set, any name containing "deskclock",
 * "alarmclock" or ".clock" also matches.
 */
internal fun isPausedScreenClockPackageName(packageName: String): Boolean {
    val normalized = packageName.trim().lowercase(Locale.US)
    return normalized in PAUSED_SCREEN_CLOCK_PACKAGES ||
        normalized.contains("deskclock") ||
        normalized.contains("alarmclock") ||
        normalized.contains(".clock")
}

private const val LEGACY_DEFAULT_AUTO_BLOCKED_NOTE = "New apps start blocked for safety."
private const val DEFAULT_PARENT_TOOLS_ACCESS_MINUTES = 60
private const val DEVICE_ACTION_POLL_INTERVAL_MS = 1_250L
private const val DEVICE_ACTION_LOCATE_TIMEOUT_MS = 75_000L
private const val DEVICE_ACTION_FIND_ME_TIMEOUT_MS = 45_000L
private const val DEVICE_ACTION_CAPTURE_TIMEOUT_MS = 180_000L
internal const val SCREEN_TIME_PHASE_MINUTES = 5
internal const val MAX_SCREEN_TIME_END_MESSAGE_LENGTH = 240
internal const val MINUTES_PER_DAY = 24 * 60
/**
 * Statuses after which a device action has ended; membership is case-sensitive, so compare
 * lowercase strings.
 */
internal val DEVICE_ACTION_TERMINAL_STATUSES = setOf(
    "completed",
    "failed",
    "cancelled",
    "expired",
    "unsupported",
    "interactive_required",
    "manual_required",
)

private const val STATE_PREFS_NAME = "altania_family_guard"
private const val KEY_STATE = "state"
private const val KEY_THEME_MODE = "theme_mode"
private const val MAX_USAGE_SESSIONS = 500
private const val MAX_ALERTS = 50

/**
 * The app's state holder: one FamilyGuardState, kept across restarts as JSON in device-protected
 * storage, with the rules that the child tablet runs on (app lanes, grace unlocks, quiet hours, the
 * reward balance and the screen-time phases).
 */
class FamilyGuardRepository(context: Context) {
    internal val appContext = context.applicationContext
    private val prefs = StartupReadiness.storageContext(appContext)
        .getSharedPreferences(STATE_PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    private val mutableState = MutableStateFlow(loadState())
    val state: StateFlow<FamilyGuardState> = mutableState.asStateFlow()

    private val mutableThemeMode = MutableStateFlow(
        runCatching { AppThemeMode.valueOf(prefs.getString(KEY_THEME_MODE, null).orEmpty()) }
            .getOrDefault(AppThemeMode.LIGHT)
    )
    val themeMode: StateFlow<AppThemeMode> = mutableThemeMode.asStateFlow()

    private val mutableParentToolsUnlocked =
        MutableStateFlow(mutableState.value.parentToolsUnlockExpiresAtMillis > System.currentTimeMillis())
    val parentToolsUnlocked: StateFlow<Boolean> = mutableParentToolsUnlocked.asStateFlow()

    /** Held around each sync of the children's settings, so that those syncs run one after another. */
    internal val settingsSyncMutex = Mutex()

    fun refreshProtectionState(protectionState: ProtectionState) {
        if (state.value.protectionState != protectionState) update { it.copy(protectionState = protectionState) }
    }

    fun refreshInstalledApps(apps: List<InstalledApp>) {
        update { it.copy(installedApps = apps) }
    }

    /**
     * Imports a desktop ("PC link") setup: URL-safe Base64 of a DesktopSetupPayload's JSON. The household,
     * parents, PIN and children go into the state and the payload stays as the pending setup draft.
     */
    fun importDesktopSetupPayload(encodedPayload: String): Boolean {
        val payload = decodeSetupPayload(encodedPayload) ?: return false
        applySetupPayload(payload)
        update { it.copy(pendingSetupDraft = payload.toSetupDraft()) }
        return true
    }

    /**
     * The same payload on a child tablet that is already set up: refreshes the family without reopening
     * setup.
     */
    fun refreshChildLinkedSetupPayload(payloadValue: String, parentEmail: String, deviceId: String): Boolean {
        val payload = decodeSetupPayload(payloadValue) ?: return false
        applySetupPayload(payload)
        applyManagedSeedContext(seedDeviceId = deviceId, seedParentEmail = parentEmail, isKioskSeed = false)
        return true
    }

    /**
     * Keeps a pairing code handed over with the desktop link until the setup flow claims it.
     */
    fun importPairingCode(code: String) {
        update { current ->
            current.copy(
                pairingState = current.pairingState.copy(
                    mode = PairingMode.CLOUD_PENDING,
                    inviteCode = code.trim(),
                    lastSyncAt = System.currentTimeMillis(),
                ),
            )
        }
    }

    fun applyManagedSeedContext(seedDeviceId: String, seedParentEmail: String, isKioskSeed: Boolean) {
        update { current ->
            current.copy(
                backendDeviceId = seedDeviceId.trim().ifBlank { current.backendDeviceId },
                googleControl = current.googleControl.copy(
                    accountEmail = seedParentEmail.trim().ifBlank { current.googleControl.accountEmail },
                ),
                installMode = if (isKioskSeed) InstallMode.KIOSK else current.installMode,
                installedDeviceRole = if (isKioskSeed) DeviceRole.CHILD_DEVICE else current.installedDeviceRole,
                managedProvisioningActive = current.managedProvisioningActive || isKioskSeed,
            )
        }
    }

    /**
     * Opens managed (QR) setup on this child tablet. With force, the setup draft starts again from the
     * current family; otherwise an existing draft is kept.
     */
    fun beginManagedProvisioningSetup(force: Boolean) {
        update { current ->
            current.copy(
                managedProvisioningActive = true,
                deviceRole = DeviceRole.CHILD_DEVICE,
                installedDeviceRole = DeviceRole.CHILD_DEVICE,
                installMode = InstallMode.KIOSK,
                pendingSetupDraft = current.pendingSetupDraft?.takeUnless { force } ?: SetupDraft(
                    householdName = current.householdName,
                    parentName = current.parentName,
                    parentGuardianTwoName = current.parentGuardianTwoName,
                    parentPin = current.parentPin,
                    selectedFamilyId = current.activeFamilyId,
                    deviceControlToken = current.deviceControlToken,
                    deviceRole = DeviceRole.CHILD_DEVICE,
                    provisioningMethod = current.provisioningMethod,
                    installMode = InstallMode.KIOSK,
                    childDrafts = current.childProfiles.map { child ->
                        SetupChildDraft(id = child.id, name = child.name, dateOfBirthIso = child.dateOfBirthIso, ageBand = child.ageBand)
                    },
                    billing = current.billing,
                ),
            )
        }
    }

    fun validateParentPin(pin: String): Boolean {
        val expected = state.value.parentPin.trim()
        return expected.isNotBlank() && pin.trim() == expected
    }

    fun grantGraceUnlock(childId: String, packageName: String, minutes: Int) {
        val unlock = GraceUnlock(
            packageName = packageName.trim(),
            expiresAt = System.currentTimeMillis() + minutes.coerceAtLeast(0) * 60_000L,
        )
        update { current ->
            current.copy(
                childProfiles = current.childProfiles.map { child ->
                    if (child.id != childId) {
                        child
                    } else {
                        child.copy(graceUnlocks = child.graceUnlocks.filterNot { it.packageName == unlock.packageName } + unlock)
                    }
                },
            )
        }
    }

    fun pruneExpiredUnlocks() {
        val now = System.currentTimeMillis()
        if (mutableParentToolsUnlocked.value && state.value.parentToolsUnlockExpiresAtMillis <= now) {
            mutableParentToolsUnlocked.value = false
        }
        if (state.value.childProfiles.none { child -> child.graceUnlocks.any { !it.isActive(now) } }) return
        update { current ->
            current.copy(
                childProfiles = current.childProfiles.map { child ->
                    child.copy(graceUnlocks = child.graceUnlocks.filter { it.isActive(now) })
                },
            )
        }
    }

    /**
     * Whether the active child may use an app now. Only a child tablet with parent tools locked is
     * restricted: a live grace unlock allows; quiet hours allow only clocks; an app without a rule is
     * blocked; REWARD apps need reward time left.
     */
    fun evaluatePolicy(packageName: String, nowMillis: Long = System.currentTimeMillis()): PolicyDecision {
        val current = state.value
        if (!current.isChildTabletInstall || parentToolsUnlocked.value) return PolicyDecision(allow = true)
        val child = current.activeChild ?: return PolicyDecision(allow = true)
        val target = packageName.trim()
        if (child.graceUnlocks.any { it.packageName.trim().equals(target, ignoreCase = true) && it.isActive(nowMillis) }) {
            return PolicyDecision(allow = true)
        }
        val clock = isPausedScreenClockPackageName(target)
        if (isQuietHours(child.quietHours, nowMillis)) {
            return if (clock) {
                PolicyDecision(allow = true)
            } else {
                PolicyDecision(allow = false, reason = "Quiet hours: the tablet rests until ${child.quietHours.endHour}:00.")
            }
        }
        val rule = child.ruleFor(target)
            ?: return if (clock) PolicyDecision(allow = true) else PolicyDecision(false, LEGACY_DEFAULT_AUTO_BLOCKED_NOTE)
        return when (rule.category) {
            AppAccessCategory.BLOCKED -> PolicyDecision(false, rule.notes.ifBlank { "A parent blocked ${rule.label.ifBlank { target }}." })
            AppAccessCategory.ALWAYS_ON, AppAccessCategory.CHORE -> PolicyDecision(allow = true)
            AppAccessCategory.REWARD -> if (remainingRewardSeconds(child, rule, nowMillis) > 0L) {
                PolicyDecision(allow = true)
            } else {
                PolicyDecision(false, "No reward time left. Finish a chore to earn more.")
            }
        }
    }

    fun noteBlockedAttempt(packageName: String, label: String, reason: String) {
        val alert = DashboardAlert(
            id = UUID.randomUUID().toString(),
            title = "${label.ifBlank { packageName }} was blocked",
            body = reason,
            createdAt = System.currentTimeMillis(),
            level = AlertLevel.WARNING,
        )
        update { it.copy(alerts = (listOf(alert) + it.alerts).take(MAX_ALERTS)) }
    }

    /**
     * As device owner, denies notifications to apps the active child may not open, and gives the others
     * back the user's choice.
     */
    fun enforceNotificationPermissionPolicy(packageName: String) {
        val dpm = deviceOwnerPolicyManager() ?: return
        if (!state.value.isChildTabletInstall || isHiddenCoreInfrastructurePackage(packageName)) return
        val denied = state.value.activeChild?.ruleFor(packageName)?.category.let { it == null || it == AppAccessCategory.BLOCKED }
        runCatching {
            dpm.setPermissionGrantState(
                AltaniaAdmin.component(appContext),
                packageName,
                Manifest.permission.POST_NOTIFICATIONS,
                if (denied) DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED else DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT,
            )
        }
    }

    /**
     * A chore app with its interaction watcher on credits time only while the child interacts.
     */
    fun choreInteractionWatcherTimeoutMillis(packageName: String): Long? =
        state.value.activeChild?.ruleFor(packageName)
            ?.takeIf { it.category == AppAccessCategory.CHORE && it.interactionWatcherEnabled }
            ?.let { it.interactionTimeoutSeconds.coerceAtLeast(1L) * 1000L }

    /**
     * Records a finished app session for the active child: REWARD time is spent from the current phase's
     * allowance first and then from the balance; CHORE time earns reward blocks into the balance, up to the
     * vault cap, with the remainder carried over.
     */
    fun recordPackageSession(packageName: String, label: String, durationSeconds: Long, rewardEligibleSeconds: Long?) {
        if (durationSeconds <= 0L) return
        val now = System.currentTimeMillis()
        updateActiveChild { child ->
            val rule = child.ruleFor(packageName)
            val category = rule?.category ?: AppAccessCategory.BLOCKED
            val key = rule?.packageName?.trim().orEmpty()
            child.afterRewardSession(
                label = label,
                packageName = packageName,
                usageType = UsageType.valueOf(category.name),
                durationSeconds = durationSeconds,
                nowMillis = now,
                choreProgress = { updated ->
                    if (category == AppAccessCategory.CHORE && rule != null) {
                        calculateChoreRewardProgress(
                            carryoverSeconds = updated.choreCarryoverSecondsByPackage[key] ?: 0L,
                            sessionEligibleSeconds = rewardEligibleSeconds ?: durationSeconds,
                            rewardGrantIntervalSeconds = rule.rewardGrantIntervalSeconds,
                            rewardMultiplier = rule.choreRewardMultiplier,
                        )
                    } else {
                        null
                    }
                },
                withCarryover = { copy(choreCarryoverSecondsByPackage = choreCarryoverSecondsByPackage + (key to it)) },
            )
        }
    }

    /**
     * The live timer of the app in front: for a REWARD app the reward time left once this session's
     * time is spent, for a CHORE app the reward that the eligible time would earn now.
     */
    fun describeActiveAppTimer(
        packageName: String,
        label: String,
        totalDurationSeconds: Long,
        rewardEligibleSeconds: Long,
        nowMillis: Long,
    ): ActiveAppTimerSnapshot? {
        val child = state.value.activeChild ?: return null
        val rule = child.ruleFor(packageName) ?: return null
        val remaining = if (rule.category == AppAccessCategory.REWARD) {
            remainingRewardSeconds(child, rule, nowMillis) - totalDurationSeconds
        } else {
            null
        }
        val preview = if (rule.category == AppAccessCategory.CHORE) {
            calculateChoreRewardProgress(
                carryoverSeconds = child.choreCarryoverSecondsByPackage[rule.packageName.trim()] ?: 0L,
                sessionEligibleSeconds = rewardEligibleSeconds,
                rewardGrantIntervalSeconds = rule.rewardGrantIntervalSeconds,
                rewardMultiplier = rule.choreRewardMultiplier,
            ).rewardDeltaSeconds
        } else {
            0L
        }
        return ActiveAppTimerSnapshot(
            packageName = packageName,
            label = label,
            category = rule.category,
            remainingRewardSeconds = remaining,
            rewardDeltaPreviewSeconds = preview,
        )
    }

    /**
     * Applies, as device owner, what the state asks of a child tablet: Altania as the only lock-task app,
     * Altania's own removal blocked, and in protected mode with parent tools locked, the settings and
     * installer packages suspended and the status bar off. It also moves private DNS off the legacy hostname override.
     */
    fun reassertDeviceOwnerPolicies(reason: String) {
        val dpm = deviceOwnerPolicyManager() ?: return
        val admin = AltaniaAdmin.component(appContext)
        val current = state.value
        val protectedMode = current.isChildTabletInstall &&
            !parentToolsUnlocked.value &&
            NormalModeCoordinator.currentMode(current) == ChildTabletMode.PROTECTED
        val child = current.activeChild
        val snapshot = DeviceOwnerPolicySnapshot(
            notificationDeniedPackages = child?.appRules.orEmpty()
                .filter { it.category == AppAccessCategory.BLOCKED }.map { it.packageName.trim() },
            runtimePermissionPolicy = DevicePolicyManager.PERMISSION_POLICY_PROMPT,
            permittedAccessibilityServices = null,
            uninstallBlocked = current.isChildTabletInstall,
            lockTaskPackages = listOf(appContext.packageName),
            lockTaskFeatures = if (protectedMode) DevicePolicyManager.LOCK_TASK_FEATURE_NONE else DevicePolicyManager.LOCK_TASK_FEATURE_HOME,
            statusBarDisabled = protectedMode,
            autoTimeRequired = current.isChildTabletInstall,
            protectedModeActive = protectedMode,
            preferredHomeActive = current.isChildTabletInstall,
            parentLauncherEnabled = !current.isChildTabletInstall,
            blockedPackages = if (protectedMode) childRestrictedPackageNames().toList() else emptyList(),
            allowedPackages = if (protectedMode) emptyList() else childRestrictedPackageNames().toList(),
            managedPackages = child?.appRules.orEmpty().map { it.packageName.trim() },
        )
        runCatching { dpm.setLockTaskPackages(admin, snapshot.lockTaskPackages.toTypedArray()) }
        runCatching { dpm.setLockTaskFeatures(admin, snapshot.lockTaskFeatures) }
        runCatching { dpm.setStatusBarDisabled(admin, snapshot.statusBarDisabled) }
        runCatching { dpm.setUninstallBlocked(admin, appContext.packageName, snapshot.uninstallBlocked) }
        runCatching { dpm.setPermissionPolicy(admin, snapshot.runtimePermissionPolicy) }
        runCatching { dpm.setPermittedAccessibilityServices(admin, snapshot.permittedAccessibilityServices) }
        runCatching { dpm.setAutoTimeRequired(admin, snapshot.autoTimeRequired) }
        if (snapshot.blockedPackages.isNotEmpty()) {
            runCatching { dpm.setPackagesSuspended(admin, snapshot.blockedPackages.toTypedArray(), true) }
        }
        if (snapshot.allowedPackages.isNotEmpty()) {
            runCatching { dpm.setPackagesSuspended(admin, snapshot.allowedPackages.toTypedArray(), false) }
        }
        snapshot.managedPackages.forEach(::enforceNotificationPermissionPolicy)
        PrivateDnsHardening.clearLegacyAppSpecificDnsOverride(appContext)
    }

    /**
     * Opens the parent tools for DEFAULT_PARENT_TOOLS_ACCESS_MINUTES, or locks them again.
     */
    fun setParentToolsUnlocked(unlocked: Boolean) {
        val expiresAt = if (unlocked) System.currentTimeMillis() + DEFAULT_PARENT_TOOLS_ACCESS_MINUTES * 60_000L else 0L
        update { it.copy(parentToolsUnlockExpiresAtMillis = expiresAt) }
        mutableParentToolsUnlocked.value = unlocked
    }

    private val deviceActionScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Sends a remote action to a linked child device without waiting; its outcome lands in the dashboard's alerts.
     */
    fun requestParentDeviceAction(deviceId: String, action: ParentDeviceAction) {
        deviceActionScope.launch {
            val outcome = runCatching { requestParentDeviceActionLive(deviceId, action) }.getOrElse { error ->
                ParentDeviceActionOutcome(deviceId = deviceId, action = action, status = "failed", message = error.message.orEmpty())
            }
            val alert = DashboardAlert(
                id = UUID.randomUUID().toString(),
                title = outcome.title.ifBlank { "${action.name.lowercase(Locale.US).replace('_', ' ')}: ${outcome.status}" },
                body = listOf(outcome.message, outcome.locationLabel).filter { it.isNotBlank() }.joinToString("\n"),
                createdAt = System.currentTimeMillis(),
                level = if (outcome.status == "completed") AlertLevel.INFO else AlertLevel.WARNING,
            )
            update { it.copy(alerts = (listOf(alert) + it.alerts).take(MAX_ALERTS)) }
        }
    }

    /**
     * Sends a remote action to a linked child device and polls it every DEVICE_ACTION_POLL_INTERVAL_MS until the
     * device reports a terminal status or the action's timeout, counted from the request, passes: that ends it as
     * "expired". A file the
     * device sent back (screenshot, photo) is downloaded into the outcome.
     */
    suspend fun requestParentDeviceActionLive(deviceId: String, action: ParentDeviceAction): ParentDeviceActionOutcome {
        val (type, timeoutMs) = when (action) {
            ParentDeviceAction.FIND_ME -> "find_me" to DEVICE_ACTION_FIND_ME_TIMEOUT_MS
            ParentDeviceAction.LOCATE -> "locate" to DEVICE_ACTION_LOCATE_TIMEOUT_MS
            ParentDeviceAction.SCREENSHOT -> "screenshot_request" to DEVICE_ACTION_CAPTURE_TIMEOUT_MS
            ParentDeviceAction.CAMERA_SHOT -> "camera_shot_request" to DEVICE_ACTION_CAPTURE_TIMEOUT_MS
        }
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        val idToken = AltaniaGoogleAuth.currentIdToken()
        val created = AltaniaFamilyBootstrapClient.createDeviceControlCommand(idToken, deviceId, type)
        var command = created.command ?: error(created.warning.ifBlank { "The device did not take the request." })
        while (!command.isTerminal && SystemClock.elapsedRealtime() < deadline) {
            delay(DEVICE_ACTION_POLL_INTERVAL_MS)
            command = AltaniaFamilyBootstrapClient.fetchDeviceControlCommand(idToken, deviceId, command.id).command ?: command
        }
        val artifactId = command.artifactId.ifBlank { command.artifacts.firstOrNull()?.id.orEmpty() }
        val artifact = if (command.isTerminal && artifactId.isNotBlank()) {
            val download = AltaniaFamilyBootstrapClient.downloadDeviceControlArtifact(idToken, deviceId, command.id, artifactId)
            ParentDeviceActionArtifact(
                name = download.fileName.ifBlank { command.artifactName },
                mimeType = download.mimeType.ifBlank { command.artifactMimeType },
                bytes = download.bytes,
            )
        } else {
            null
        }
        return ParentDeviceActionOutcome(
            deviceId = deviceId,
            commandId = command.id,
            action = action,
            status = if (command.isTerminal) command.status else "expired",
            title = command.title.ifBlank { command.label },
            message = if (command.isTerminal) {
                command.resultMessage.ifBlank { command.message }
            } else {
                "The device did not answer within ${timeoutMs / 1000} seconds."
            },
            warning = command.warning.ifBlank { created.warning },
            locationLabel = command.locationLabel,
            latitude = command.latitude,
            longitude = command.longitude,
            accuracyMeters = command.accuracyMeters,
            artifact = artifact,
        )
    }

    /**
     * The child asks a parent to approve a chore as done: it waits for approval from now.
     */
    fun requestChoreApproval(choreId: String) {
        updateActiveChild { child ->
            child.copy(chores = child.chores.map { chore ->
                if (chore.id == choreId) chore.copy(status = ChoreStatus.PENDING_APPROVAL, requestedAt = System.currentTimeMillis()) else chore
            })
        }
    }

    private val mutableLiveTimerOverlaySnapshot = MutableStateFlow<ActiveAppTimerSnapshot?>(null)
    val liveTimerOverlaySnapshot: StateFlow<ActiveAppTimerSnapshot?> = mutableLiveTimerOverlaySnapshot.asStateFlow()

    /**
     * The timer that the live timer overlay shows, or null to hide it.
     */
    fun setLiveTimerOverlaySnapshot(snapshot: ActiveAppTimerSnapshot?) {
        mutableLiveTimerOverlaySnapshot.value = snapshot
    }

    /**
     * Finishes the child path of setup with a claimed link code: this tablet joins the claim's family as
     * the child device of the child at [childIndex] of the claim's children.
     */
    fun applyClaimedChildLink(claim: ChildLinkClaimPayload, childIndex: Int) {
        val child = claim.availableChildren.getOrNull(childIndex) ?: claim.availableChildren.firstOrNull()
        completeSetup(
            SetupDraft(
                householdName = claim.householdName,
                parentName = claim.parentName,
                parentGuardianTwoName = claim.parentGuardianTwoName,
                parentPin = claim.parentPin,
                selectedFamilyId = claim.familyId,
                deviceControlToken = claim.deviceControlToken,
                provisioningMethod = ProvisioningMethod.PC_LINK,
                installMode = runCatching { InstallMode.valueOf(claim.installMode) }.getOrDefault(state.value.installMode),
                childDrafts = listOfNotNull(child?.copy(selected = true)),
                billing = state.value.billing,
            ),
        )
        update { current ->
            current.copy(
                backendDeviceId = claim.deviceId.ifBlank { current.backendDeviceId },
                activeChildId = current.childProfiles.firstOrNull()?.id,
                pairingState = current.pairingState.copy(mode = PairingMode.NONE, inviteCode = ""),
            )
        }
    }

    /**
     * A child tablet whose setup is done and that knows its device, its family and its children.
     */
    fun hasStableManagedChildLink(state: FamilyGuardState): Boolean =
        state.onboardingComplete && state.isChildTabletInstall && state.backendDeviceId.isNotBlank() &&
            (state.activeFamilyId.isNotBlank() || state.householdName.isNotBlank()) && state.childProfiles.isNotEmpty()

    /**
     * Settles a child tablet that holds its device, family and children (from a managed setup or a
     * bootstrap) as set up. Returns whether the tablet now has a stable link.
     */
    fun restoreManagedChildLinkIfNeeded(): Boolean {
        val current = state.value
        if (hasStableManagedChildLink(current)) return true
        val draft = current.pendingSetupDraft
        if (!current.isChildTabletInstall && draft?.deviceRole != DeviceRole.CHILD_DEVICE || current.backendDeviceId.isBlank()) return false
        if (current.childProfiles.isEmpty() && draft != null && draft.resolvedChildDrafts().isNotEmpty()) completeSetup(draft)
        val restored = state.value.copy(
            onboardingComplete = true,
            deviceRole = DeviceRole.CHILD_DEVICE,
            installedDeviceRole = DeviceRole.CHILD_DEVICE,
            pendingSetupDraft = null,
        )
        if (!hasStableManagedChildLink(restored)) return false
        update { restored }
        return true
    }

    /**
     * Sends this child tablet's installed apps to the family backend with its telemetry.
     */
    suspend fun syncCurrentChildDeviceInventory(force: Boolean) {
        val current = state.value
        if (!current.isChildTabletInstall || current.deviceControlToken.isBlank()) return
        ChildDeviceControlRuntime.sendTelemetry(appContext, current, HardeningInspector.inspect(appContext), reason = "inventory", includeInventory = force)
    }

    /**
     * Puts a parent's app or website rule for the child in place of the rule for the same app, or adds it.
     */
    fun saveAppRule(childId: String, rule: ManagedAppRule) {
        updateChild(childId) { child ->
            child.copy(appRules = child.appRules.replaceOrAdd(rule) { it.websitePackageKey.trim().equals(rule.websitePackageKey.trim(), ignoreCase = true) })
        }
    }

    fun removeAppRule(childId: String, packageName: String) {
        updateChild(childId) { child ->
            child.copy(appRules = child.appRules.filterNot { it.websitePackageKey.trim().equals(packageName.trim(), ignoreCase = true) })
        }
    }

    /**
     * Adds a chore (a new one gets an id) or replaces the chore with its id.
     */
    fun saveChore(childId: String, chore: PhysicalChore) {
        val saved = chore.copy(id = chore.id.ifBlank { UUID.randomUUID().toString() })
        updateChild(childId) { child -> child.copy(chores = child.chores.replaceOrAdd(saved) { it.id == saved.id }) }
    }

    fun deleteChore(childId: String, choreId: String) {
        updateChild(childId) { child -> child.copy(chores = child.chores.filterNot { it.id == choreId }) }
    }

    /**
     * Approves a chore that waits for approval: its reward goes into the balance (after the balance's reset,
     * up to the vault cap) and the chore is ready again. Answers the grant, or null when no such chore waits.
     */
    fun approveChore(childId: String, choreId: String): ChoreRewardGrantedEvent? {
        val now = System.currentTimeMillis()
        var event: ChoreRewardGrantedEvent? = null
        updateChild(childId) { child ->
            val chore = child.chores.firstOrNull { it.id == choreId && it.status == ChoreStatus.PENDING_APPROVAL }
                ?: return@updateChild child
            val reset = applyPersistentRewardReset(
                child.rewardBalanceSeconds,
                child.persistentRewardResetMarker,
                child.persistentRewardResetPolicy,
                now,
            )
            val balance = (reset.balanceSeconds + chore.rewardGrantSeconds.coerceAtLeast(0L))
                .coerceAtMost(child.rewardVaultCapSeconds.coerceAtLeast(reset.balanceSeconds))
            event = ChoreRewardGrantedEvent(childId = child.id, grantedSeconds = balance - reset.balanceSeconds, sourceCount = 1)
            child.copy(
                rewardBalanceSeconds = balance,
                persistentRewardResetMarker = reset.marker,
                chores = child.chores.map { if (it.id == choreId) it.readyAgain(completedAt = now) else it },
            )
        }
        return event
    }

    /**
     * Sends a chore that waits for approval back to ready, with no reward.
     */
    fun rejectChore(childId: String, choreId: String) {
        updateChild(childId) { child ->
            child.copy(chores = child.chores.map { if (it.id == choreId) it.readyAgain(completedAt = it.lastCompletedAt) else it })
        }
    }

    /**
     * Adds or replaces a screen-time phase; its start and end snap to SCREEN_TIME_PHASE_MINUTES within the
     * day, the end at least one step after the start, and its hours follow its minutes.
     */
    fun saveScreenTimePhase(childId: String, phase: ScreenTimePhase) {
        val step = SCREEN_TIME_PHASE_MINUTES
        val start = (phase.startMinuteOfDay.toFloat() / step).roundToInt().times(step).coerceIn(0, MINUTES_PER_DAY - step)
        val end = (phase.endMinuteOfDay.toFloat() / step).roundToInt().times(step).coerceIn(start + step, MINUTES_PER_DAY)
        val snapped = phase.copy(startMinuteOfDay = start, endMinuteOfDay = end, startHour = start / 60, endHour = (end + 59) / 60)
        updateChild(childId) { child ->
            child.copy(screenTimePhases = child.screenTimePhases.replaceOrAdd(snapped) { it.id == snapped.id })
        }
    }

    /**
     * A phase dragged to new minutes.
     */
    fun resizeScreenTimePhase(childId: String, phaseId: String, startMinuteOfDay: Int, endMinuteOfDay: Int) {
        val phase = state.value.childProfiles.firstOrNull { it.id == childId }
            ?.screenTimePhases?.firstOrNull { it.id == phaseId } ?: return
        saveScreenTimePhase(childId, phase.copy(startMinuteOfDay = startMinuteOfDay, endMinuteOfDay = endMinuteOfDay))
    }

    fun deleteScreenTimePhase(childId: String, phaseId: String) {
        updateChild(childId) { child -> child.copy(screenTimePhases = child.screenTimePhases.filterNot { it.id == phaseId }) }
    }

    fun setQuietHours(childId: String, quietHours: QuietHours) {
        updateChild(childId) { child -> child.copy(quietHours = quietHours) }
    }

    /**
     * The message shown when screen time ends, trimmed and cut to MAX_SCREEN_TIME_END_MESSAGE_LENGTH.
     */
    fun setScreenTimeEndMessage(childId: String, message: String) {
        updateChild(childId) { child -> child.copy(screenTimeEndMessage = message.trim().take(MAX_SCREEN_TIME_END_MESSAGE_LENGTH)) }
    }

    /**
     * The look of one child's dashboard: its layout and palette, saved together (the parent's Overview).
     */
    fun setDashboardTheme(childId: String, layout: ChildDashboardLayout, palette: ThemePalettePreset) {
        updateChild(childId) { it.copy(dashboardLayout = layout, dashboardPalette = palette) }
    }

    /**
     * Replaces one child's KidTube allow-list (the parent's KidTube section).
     */
    fun updateSafeYoutubeChannels(childId: String, channels: List<AllowedChannel>) {
        updateChild(childId) { it.copy(safeYoutubeChannels = channels) }
    }

    /**
     * How long the active child may watch a video of this channel now: a REWARD channel spends reward
     * time, so up to the reward time left; the other lanes have no limit (null).
     */
    fun youTubeMaxWatchSeconds(channel: AllowedChannel, nowMillis: Long = System.currentTimeMillis()): Long? {
        val child = state.value.activeChild ?: return 0L
        return if (channel.category == YouTubeKidsProCategory.REWARD) remainingRewardSeconds(child, nowMillis) else null
    }

    /**
     * Records a watched KidTube video for the active child, as recordPackageSession does for apps: a
     * REWARD channel spends the reward balance, a CHORE channel earns reward blocks at its multiplier (up
     * to the vault cap, the remainder carried over per channel); the video joins the watch history.
     */
    fun recordYouTubeWatch(channel: AllowedChannel, videoId: String, title: String, watchedSeconds: Long) {
        if (watchedSeconds <= 0L) return
        val now = System.currentTimeMillis()
        val usageType = when (channel.category) {
            YouTubeKidsProCategory.REWARD -> UsageType.REWARD
            YouTubeKidsProCategory.CHORE -> UsageType.CHORE
            else -> UsageType.ALWAYS_ON
        }
        updateActiveChild { child ->
            val entry = YouTubeKidsProWatchEntry(videoId = videoId, title = title, channelId = channel.channelId, watchedAt = now)
            child.afterRewardSession(
                label = title,
                packageName = "kidtube:${channel.id}",
                usageType = usageType,
                durationSeconds = watchedSeconds,
                nowMillis = now,
                choreProgress = { updated ->
                    calculateChoreRewardProgress(
                        carryoverSeconds = updated.youtubeChoreCarryoverSecondsByChannelId[channel.id] ?: 0L,
                        sessionEligibleSeconds = watchedSeconds,
                        rewardGrantIntervalSeconds = channel.rewardGrantIntervalSeconds,
                        rewardMultiplier = channel.choreRewardMultiplier,
                    ).takeIf { usageType == UsageType.CHORE }
                },
                withCarryover = { copy(youtubeChoreCarryoverSecondsByChannelId = youtubeChoreCarryoverSecondsByChannelId + (channel.id to it)) },
            ).let { it.copy(safeTubeWatchHistory = (it.safeTubeWatchHistory + entry).takeLast(MAX_USAGE_SESSIONS)) }
        }
    }

    /**
     * A finished session of the child, an app's or a KidTube video's: after the persistent reward reset,
     * REWARD time is spent from the current phase's allowance first and then from the balance; CHORE time
     * (choreProgress gives its reward blocks) earns reward into the balance, up to the vault cap, and
     * withCarryover keeps the remainder carried over. The session joins the usage sessions.
     */
    private fun ChildProfile.afterRewardSession(
        label: String,
        packageName: String,
        usageType: UsageType,
        durationSeconds: Long,
        nowMillis: Long,
        choreProgress: (ChildProfile) -> ChoreRewardProgress?,
        withCarryover: ChildProfile.(Long) -> ChildProfile,
    ): ChildProfile {
        val reset = applyPersistentRewardReset(rewardBalanceSeconds, persistentRewardResetMarker, persistentRewardResetPolicy, nowMillis)
        var updated = copy(rewardBalanceSeconds = reset.balanceSeconds, persistentRewardResetMarker = reset.marker)
        var rewardDelta = 0L
        if (usageType == UsageType.REWARD) {
            val split = splitRewardConsumption(durationSeconds, scheduledRewardRemainingSeconds(updated, nowMillis))
            updated = updated.copy(
                rewardBalanceSeconds = (updated.rewardBalanceSeconds - split.persistentRewardSeconds).coerceAtLeast(0L),
            )
        }
        choreProgress(updated)?.let { progress ->
            val balance = (updated.rewardBalanceSeconds + progress.rewardDeltaSeconds)
                .coerceAtMost(updated.rewardVaultCapSeconds.coerceAtLeast(updated.rewardBalanceSeconds))
            rewardDelta = balance - updated.rewardBalanceSeconds
            updated = updated.copy(rewardBalanceSeconds = balance).withCarryover(progress.carryoverSeconds)
        }
        val session = UsageSession(
            id = UUID.randomUUID().toString(),
            label = label,
            packageName = packageName,
            startedAt = nowMillis - durationSeconds * 1000L,
            durationSeconds = durationSeconds,
            rewardDeltaSeconds = rewardDelta,
            rewardSpentSeconds = if (usageType == UsageType.REWARD) durationSeconds else 0L,
            usageType = usageType,
        )
        return updated.copy(usageSessions = (updated.usageSessions + session).takeLast(MAX_USAGE_SESSIONS))
    }

    /**
     * Setup on this device is finished: the draft's family goes into the state as a desktop setup's would,
     * and the app leaves the setup flow.
     */
    fun completeSetup(draft: SetupDraft) {
        applySetupPayload(
            DesktopSetupPayload(
                householdName = draft.householdName,
                parentName = draft.parentName,
                parentGuardianTwoName = draft.parentGuardianTwoName,
                parentPin = draft.parentPin,
                deviceControlToken = draft.deviceControlToken,
                deviceRole = draft.deviceRole,
                provisioningMethod = draft.provisioningMethod,
                installMode = draft.installMode,
                childDrafts = draft.resolvedChildDrafts(),
                billing = draft.billing,
            ),
        )
        update { current ->
            current.copy(
                onboardingComplete = true,
                activeFamilyId = draft.selectedFamilyId.trim().ifBlank { current.activeFamilyId },
                pendingSetupDraft = null,
            )
        }
    }

    /**
     * The Google account that controls this family. Pending: signed in, but not yet synced with the
     * family backend. A blank email signs the account out.
     */
    fun setGoogleControlPending(accountEmail: String, pending: Boolean) {
        update { current ->
            current.copy(
                googleControl = current.googleControl.copy(
                    accountEmail = accountEmail.trim(),
                    firebaseReady = accountEmail.isNotBlank() && !pending,
                ),
            )
        }
    }

    /**
     * Runs block with the account set as pending; if block fails, the earlier account comes back.
     */
    suspend fun <T> withPendingGoogleControl(email: String, parentManaged: Boolean, block: suspend () -> T): T {
        val previous = state.value.googleControl
        setGoogleControlPending(email, pending = true)
        val result = try {
            block()
        } catch (error: Exception) {
            update { it.copy(googleControl = previous) }
            throw error
        }
        update { it.copy(googleControl = it.googleControl.copy(parentVerificationEnabled = parentManaged)) }
        return result
    }

    suspend fun bootstrapPayload(idToken: String): ManagedBootstrapPayload =
        AltaniaFamilyBootstrapClient.fetchBootstrap(idToken)

    /**
     * Takes the backend's view of the parent's families: the active family (else the first) becomes the
     * local household with its children, each family's children, pending invites and devices are kept.
     * Known children keep their local settings and usage.
     */
    fun syncManagedBootstrap(payload: ManagedBootstrapPayload) {
        val family = payload.families.firstOrNull { it.id == payload.activeFamilyId } ?: payload.families.firstOrNull()
        update { current ->
            val known = current.childProfiles + current.storedChildProfilesByFamilyId.values.flatten()
            val stored = payload.families.associate { entry ->
                resolveFamilyScopedKey(entry.id, entry.householdName) to payload.childChoicesForFamily(entry.id).map { draft ->
                    val existing = known.firstOrNull { it.id.isNotBlank() && it.id == draft.id }
                        ?: known.firstOrNull { it.name.trim().equals(draft.name.trim(), ignoreCase = true) }
                    (existing ?: ChildProfile()).copy(
                        id = draft.id.ifBlank { existing?.id ?: UUID.randomUUID().toString() },
                        name = draft.name,
                        dateOfBirthIso = draft.dateOfBirthIso,
                        ageBand = draft.ageBand,
                    )
                        .withSetupSettings(draft.settings)
                }
            }
            val children = family?.let { stored[resolveFamilyScopedKey(it.id, it.householdName)] } ?: current.childProfiles
            current.copy(
                householdName = family?.householdName?.trim()?.ifBlank { null } ?: current.householdName,
                parentName = family?.parentName?.trim()?.ifBlank { null } ?: current.parentName,
                parentGuardianTwoName = family?.parentGuardianTwoName?.trim() ?: current.parentGuardianTwoName,
                parentPin = family?.parentPin?.trim()?.ifBlank { null } ?: current.parentPin,
                activeFamilyId = family?.id ?: current.activeFamilyId,
                childProfiles = children,
                activeChildId = current.activeChildId?.takeIf { id -> children.any { it.id == id } } ?: children.firstOrNull()?.id,
                storedChildProfilesByFamilyId = stored,
                pendingParentInvitesByFamilyId = payload.families.map { entry ->
                    PendingParentInvite(
                        familyId = entry.id,
                        householdName = entry.householdName,
                        parentName = entry.secondaryParentInviteName,
                        email = entry.secondaryParentInviteEmail,
                        invitedAtMillis = entry.secondaryParentInvitedAtMillis,
                    )
                }.filter { it.isActive }.associateBy { resolveFamilyScopedKey(it.familyId, it.householdName) },
                savedDevices = payload.devices.map { device ->
                    ParentDeviceRecord(
                        id = device.id,
                        familyId = device.familyId,
                        childName = device.childName,
                        childDateOfBirthIso = device.childDateOfBirthIso,
                        assignedChildren = device.assignedChildren,
                        deviceLabel = device.deviceLabel,
                        ageBand = device.ageBand,
                        installMode = device.installMode,
                        deviceOwnerEnabled = device.deviceOwnerEnabled,
                        status = device.status,
                        createdAtMs = device.createdAtMs,
                        registeredAtMs = device.registeredAtMs,
                        linkedAtMs = device.linkedAtMs,
                        deactivatedAtMs = device.deactivatedAtMs,
                        lastSeenAtMs = device.lastSeenAtMs,
                        lastLocationLabel = device.lastLocationLabel,
                        latitude = device.lastLocationLatitude,
                        longitude = device.lastLocationLongitude,
                        accuracyMeters = device.lastLocationAccuracyMeters,
                        statusLabel = device.lastDeviceStatus,
                        appInventoryCount = device.appInventoryCount,
                        appInventoryUpdatedAtMs = device.appInventoryUpdatedAtMs,
                        appInventory = device.appInventory,
                    )
                },
                billing = payload.billing,
                pairingState = current.pairingState.copy(
                    linkedHouseholdName = family?.householdName?.trim().orEmpty().ifBlank { current.pairingState.linkedHouseholdName },
                    lastSyncAt = System.currentTimeMillis(),
                ),
            )
        }
    }

    /**
     * Renames the guardians of the active family; a rename of another family changes nothing here.
     */
    fun updateParentNames(parentName: String, parentGuardianTwoName: String, familyId: String, householdName: String) {
        update { current ->
            if (familyId.isNotBlank() && current.activeFamilyId.isNotBlank() && familyId != current.activeFamilyId) {
                return@update current
            }
            current.copy(
                parentName = parentName.trim(),
                parentGuardianTwoName = parentGuardianTwoName.trim(),
                householdName = householdName.trim().ifBlank { current.householdName },
            )
        }
    }

    fun savePendingParentInvite(familyId: String, householdName: String, parentName: String, email: String) {
        val invite = PendingParentInvite(
            familyId = familyId,
            householdName = householdName.trim(),
            parentName = parentName.trim(),
            email = email.trim(),
            invitedAtMillis = System.currentTimeMillis(),
        )
        update { it.copy(pendingParentInvitesByFamilyId = it.pendingParentInvitesByFamilyId + (resolveFamilyScopedKey(familyId, householdName) to invite)) }
    }

    fun clearPendingParentInvite(familyId: String, householdName: String) {
        update { it.copy(pendingParentInvitesByFamilyId = it.pendingParentInvitesByFamilyId - resolveFamilyScopedKey(familyId, householdName)) }
    }

    fun selectChild(childId: String) {
        update { current -> if (current.childProfiles.any { it.id == childId }) current.copy(activeChildId = childId) else current }
    }

    fun setThemeMode(mode: AppThemeMode) {
        mutableThemeMode.value = mode
        prefs.edit().putString(KEY_THEME_MODE, mode.name).apply()
    }

    fun clearAlerts() {
        update { it.copy(alerts = emptyList()) }
    }

    /** Stores the family's billing status as the backend last reported it. */
    fun setBillingStatus(billing: BillingStatus) {
        update { it.copy(billing = billing) }
    }

    fun updateParentPin(pin: String) {
        update { it.copy(parentPin = pin.trim()) }
    }

    /**
     * The parent finished the dashboard's setup guide; it stays closed from now on.
     */
    fun completeParentSetupGuide() {
        update { current -> current.copy(childProfiles = current.childProfiles.map { it.copy(parentSetupGuideCompleted = true) }) }
    }

    /**
     * The reward time an app may still use now: the child's reward time, capped by what its rule's daily
     * limit leaves after today's reward time spent in that app.
     */
    private fun remainingRewardSeconds(child: ChildProfile, rule: ManagedAppRule, nowMillis: Long): Long {
        val remaining = remainingRewardSeconds(child, nowMillis)
        val limit = rule.rewardDailyLimitSeconds ?: return remaining
        val zone = ZoneId.systemDefault()
        val dayStartMillis = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli()
        val spentToday = child.usageSessions
            .filter { it.packageName.trim().equals(rule.websitePackageKey.trim(), ignoreCase = true) && it.startedAt + it.durationSeconds * 1000L >= dayStartMillis }
            .sumOf { it.rewardSpentSeconds }
        return minOf(remaining, limit - spentToday)
    }

    private fun applySetupPayload(payload: DesktopSetupPayload) {
        val drafts = payload.toSetupDraft().resolvedChildDrafts()
        val children = drafts.map { draft ->
            ChildProfile(
                id = draft.id.ifBlank { UUID.randomUUID().toString() },
                name = draft.name.trim(),
                dateOfBirthIso = draft.dateOfBirthIso,
                ageBand = draft.ageBand,
            )
        }
        update { current ->
            val childProfiles = children.zip(drafts) { incoming, draft ->
                (current.childProfiles.firstOrNull { it.id == incoming.id }
                    ?.copy(name = incoming.name, dateOfBirthIso = incoming.dateOfBirthIso, ageBand = incoming.ageBand)
                    ?: incoming).withSetupSettings(draft.settings)
            }.ifEmpty { current.childProfiles }
            current.copy(
                householdName = payload.householdName.trim().ifBlank { current.householdName },
                parentName = payload.parentName.trim().ifBlank { current.parentName },
                parentGuardianTwoName = payload.parentGuardianTwoName.trim().ifBlank { current.parentGuardianTwoName },
                parentPin = payload.parentPin.trim().ifBlank { current.parentPin },
                deviceControlToken = payload.deviceControlToken.trim().ifBlank { current.deviceControlToken },
                deviceRole = payload.deviceRole,
                installedDeviceRole = payload.deviceRole,
                provisioningMethod = payload.provisioningMethod,
                installMode = payload.installMode,
                childProfiles = childProfiles,
                activeChildId = current.activeChildId?.takeIf { id -> childProfiles.any { it.id == id } }
                    ?: childProfiles.firstOrNull()?.id,
                billing = payload.billing,
                pairingState = current.pairingState.copy(
                    linkedHouseholdName = payload.householdName.trim().ifBlank { current.pairingState.linkedHouseholdName },
                    lastSyncAt = System.currentTimeMillis(),
                ),
            )
        }
    }

    private fun decodeSetupPayload(encodedPayload: String): DesktopSetupPayload? = runCatching {
        val decoded = Base64.decode(encodedPayload.trim(), Base64.URL_SAFE or Base64.NO_WRAP)
        gson.fromJson(decoded.decodeToString(), DesktopSetupPayload::class.java)
            // Gson reads a name that an enum lacks (such as an age band that AgeBand lacks) as null: refuse the payload.
            .also { payload -> payload.toSetupDraft().resolvedChildDrafts().forEach { it.ageBand.name } }
    }.getOrNull()

    private fun ChildProfile.ruleFor(packageName: String): ManagedAppRule? =
        appRules.firstOrNull { it.websitePackageKey.trim().equals(packageName.trim(), ignoreCase = true) }

    private fun isQuietHours(quietHours: QuietHours, nowMillis: Long): Boolean {
        if (!quietHours.enabled || quietHours.startHour == quietHours.endHour) return false
        val hour = Instant.ofEpochMilli(nowMillis).atZone(ZoneId.systemDefault()).hour
        return if (quietHours.startHour < quietHours.endHour) {
            hour in quietHours.startHour until quietHours.endHour
        } else {
            hour >= quietHours.startHour || hour < quietHours.endHour
        }
    }

    private fun remainingRewardSeconds(child: ChildProfile, nowMillis: Long): Long {
        val balance = applyPersistentRewardReset(
            child.rewardBalanceSeconds,
            child.persistentRewardResetMarker,
            child.persistentRewardResetPolicy,
            nowMillis,
        ).balanceSeconds
        return balance + (scheduledRewardRemainingSeconds(child, nowMillis) ?: 0L)
    }

    /**
     * The reward allowance left in the screen-time phase that is open now, or null outside every phase.
     * Scheduled time is spent before the balance, so the phase has used the REWARD time recorded in it,
     * up to its allowance.
     */
    private fun scheduledRewardRemainingSeconds(child: ChildProfile, nowMillis: Long): Long? {
        val now = Instant.ofEpochMilli(nowMillis).atZone(ZoneId.systemDefault())
        val minuteOfDay = now.hour * 60 + now.minute
        val (phase, start) = child.screenTimePhases.firstNotNullOfOrNull { phase ->
            val start = phase.startMinuteOfDay.takeIf { it >= 0 } ?: (phase.startHour * 60)
            val end = phase.endMinuteOfDay.takeIf { it >= 0 } ?: (phase.endHour * 60)
            val open = phase.enabled && phase.rewardAppsEnabled && phase.dayOfWeek == now.dayOfWeek.value && minuteOfDay in start until end
            (phase to start).takeIf { open }
        } ?: return null
        val phaseStartMillis = now.toLocalDate().atStartOfDay(now.zone).plusMinutes(start.toLong()).toInstant().toEpochMilli()
        val spent = child.usageSessions
            .filter { it.usageType == UsageType.REWARD && it.startedAt >= phaseStartMillis }
            .sumOf { it.durationSeconds }
        return (phase.rewardAllowanceSeconds - spent).coerceAtLeast(0L)
    }

    private fun deviceOwnerPolicyManager(): DevicePolicyManager? =
        appContext.getSystemService(DevicePolicyManager::class.java)?.takeIf { it.isDeviceOwnerApp(appContext.packageName) }

    private fun updateChild(childId: String, transform: (ChildProfile) -> ChildProfile) {
        update { current -> current.copy(childProfiles = current.childProfiles.map { if (it.id == childId) transform(it) else it }) }
    }

    private fun <T> List<T>.replaceOrAdd(item: T, same: (T) -> Boolean): List<T> =
        if (any(same)) map { if (same(it)) item else it } else this + item

    private fun PhysicalChore.readyAgain(completedAt: Long?): PhysicalChore =
        copy(status = ChoreStatus.READY, lastCompletedAt = completedAt, requestedAt = null, proofPhotoBase64 = "")

    private fun updateActiveChild(transform: (ChildProfile) -> ChildProfile) {
        update { current ->
            val active = current.activeChild ?: return@update current
            current.copy(childProfiles = current.childProfiles.map { if (it.id == active.id) transform(it) else it })
        }
    }

    private fun update(transform: (FamilyGuardState) -> FamilyGuardState) {
        val next = mutableState.updateAndGet(transform)
        prefs.edit().putString(KEY_STATE, gson.toJson(next)).apply()
    }

    private fun loadState(): FamilyGuardState =
        prefs.getString(KEY_STATE, null)
            ?.let { json -> runCatching { gson.fromJson(json, FamilyGuardState::class.java) }.getOrNull() }
            ?: FamilyGuardState()
}
