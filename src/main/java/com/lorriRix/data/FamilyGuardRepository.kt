package com.lorriRix.data

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.util.Base64
import com.altania.admin.AltaniaAdmin
import com.altania.normalmode.ChildTabletMode
import com.altania.normalmode.NormalModeCoordinator
import com.google.gson.Gson
import com.lorriRix.model.ActiveAppTimerSnapshot
import com.lorriRix.model.AlertLevel
import com.lorriRix.model.AppAccessCategory
import com.lorriRix.model.AppThemeMode
import com.lorriRix.model.BillingStatus
import com.lorriRix.model.ChildProfile
import com.lorriRix.model.DashboardAlert
import com.lorriRix.model.DesktopSetupPayload
import com.lorriRix.model.DeviceRole
import com.lorriRix.model.FamilyGuardState
import com.lorriRix.model.GraceUnlock
import com.lorriRix.model.InstallMode
import com.lorriRix.model.InstalledApp
import com.lorriRix.model.ManagedAppRule
import com.lorriRix.model.PairingMode
import com.lorriRix.model.PolicyDecision
import com.lorriRix.model.ProtectionState
import com.lorriRix.model.QuietHours
import com.lorriRix.model.SetupChildDraft
import com.lorriRix.model.SetupDraft
import com.lorriRix.model.UsageSession
import com.lorriRix.model.UsageType
import com.lorriRix.model.withSetupSettings
import com.lorriRix.platform.PrivateDnsHardening
import com.lorriRix.platform.StartupReadiness
import com.lorriRix.platform.childRestrictedPackageNames
import com.lorriRix.platform.isHiddenCoreInfrastructurePackage
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet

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
private const val SCREEN_TIME_PHASE_MINUTES = 5
private const val MAX_SCREEN_TIME_END_MESSAGE_LENGTH = 240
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
    private val appContext = context.applicationContext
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

    fun refreshProtectionState(state: ProtectionState) {
        if (this.state.value.protectionState != state) update { it.copy(protectionState = state) }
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
            val reset = applyPersistentRewardReset(
                child.rewardBalanceSeconds,
                child.persistentRewardResetMarker,
                child.persistentRewardResetPolicy,
                now,
            )
            var updated = child.copy(rewardBalanceSeconds = reset.balanceSeconds, persistentRewardResetMarker = reset.marker)
            val rule = updated.ruleFor(packageName)
            val category = rule?.category ?: AppAccessCategory.BLOCKED
            var rewardDelta = 0L
            var rewardSpent = 0L
            if (category == AppAccessCategory.REWARD) {
                val split = splitRewardConsumption(durationSeconds, scheduledRewardRemainingSeconds(updated, now))
                rewardSpent = durationSeconds
                updated = updated.copy(
                    rewardBalanceSeconds = (updated.rewardBalanceSeconds - split.persistentRewardSeconds).coerceAtLeast(0L),
                )
            } else if (category == AppAccessCategory.CHORE && rule != null) {
                val key = rule.packageName.trim()
                val progress = calculateChoreRewardProgress(
                    carryoverSeconds = updated.choreCarryoverSecondsByPackage[key] ?: 0L,
                    sessionEligibleSeconds = rewardEligibleSeconds ?: durationSeconds,
                    rewardGrantIntervalSeconds = rule.rewardGrantIntervalSeconds,
                    rewardMultiplier = rule.choreRewardMultiplier,
                )
                val balance = (updated.rewardBalanceSeconds + progress.rewardDeltaSeconds)
                    .coerceAtMost(updated.rewardVaultCapSeconds.coerceAtLeast(updated.rewardBalanceSeconds))
                rewardDelta = balance - updated.rewardBalanceSeconds
                updated = updated.copy(
                    rewardBalanceSeconds = balance,
                    choreCarryoverSecondsByPackage = updated.choreCarryoverSecondsByPackage + (key to progress.carryoverSeconds),
                )
            }
            val session = UsageSession(
                id = UUID.randomUUID().toString(),
                label = label,
                packageName = packageName,
                startedAt = now - durationSeconds * 1000L,
                durationSeconds = durationSeconds,
                rewardDeltaSeconds = rewardDelta,
                rewardSpentSeconds = rewardSpent,
                usageType = UsageType.valueOf(category.name),
            )
            updated.copy(usageSessions = (updated.usageSessions + session).takeLast(MAX_USAGE_SESSIONS))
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

    /** Stores the family's billing status as the backend last reported it. */
    fun setBillingStatus(billing: BillingStatus) {
        update { it.copy(billing = billing) }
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
