/*
 * Collects diagnostic breadcrumbs and issue reports on the device and uploads them to Firebase
 * Realtime Database, but only while a persisted enabled flag is set. All state lives in one
 * SharedPreferences file as flags, timestamps and Gson-encoded JSON lists, and every
 * read-modify-write of that file happens under one shared lock. Public record methods build
 * reports synchronously or on an IO coroutine scope and append them to a capped pending queue,
 * then flushPending uploads the queue and removes only what it uploaded. A session-open flag, set
 * by startSession and cleared by markUiHidden or a crash, lets the next start detect a previous
 * session that ended without being hidden. install must run first so the crash handler exists and
 * the first session starts.
 */
package com.altania.diagnostics

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import com.lorriRix.AltaniaApplication
import com.lorriRix.platform.HardeningInspector
import com.lorriRix.platform.StartupReadiness
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.PrintWriter
import java.io.StringWriter
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Hidden testing-only diagnostics.
 *
 * When enabled, the app collects local breadcrumbs and uploads structured
 * diagnostic reports to Firebase when the app stays open or reopens.
 */
object AltaniaDiagnosticsReporter {
    /**
     * Every key below lives in this one preferences file, opened through prefs() on each access
     * rather than cached.
     */
    private const val PREFS_NAME = "altania_diagnostics"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_LAST_KNOWN_DEVICE_KEY = "last_known_device_key"
    /**
     * Holds the queued reports as one JSON array string, decoded and re-encoded whole on each
     * change.
     */
    private const val KEY_PENDING_REPORTS = "pending_reports"
    private val gson = Gson()
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others, and the IO dispatcher
     * is needed because uploads block on Tasks.await.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards the load-modify-save cycles on the JSON lists; every method ending in Locked expects
     * its caller to already hold this lock, and the lock is reentrant, so nested entries such as
     * resolveDeviceKey inside buildReportLocked do not deadlock.
     */
    private val lock = Any()

    /**
     * Set once under the lock so repeated install calls do not chain the crash handler onto
     * itself.
     */
    @Volatile
    private var installed = false

    /**
     * The handler that was active before install, so a crash still reaches the platform's normal
     * handling after the report is queued.
     */
    @Volatile
    private var previousExceptionHandler: Thread.UncaughtExceptionHandler? = null

    /**
     * The crash handler is installed whether or not diagnostics are enabled; the enabled check
     * happens inside the handler at crash time, so turning diagnostics on later still covers
     * crashes.
     */
    fun install(context: Context) {
        val appContext = context.applicationContext
        synchronized(lock) {
            if (installed) {
                return
            }
            installed = true
            installExceptionHandler(appContext)
        }
        // startSession runs before the flush so an unclean-previous-session report it queues goes
        // out in the same upload.
        scope.launch {
            startSession(appContext)
            flushPending(appContext, "install")
        }
    }

    /**
     * Counts come from decoding the stored JSON lists, so unreadable JSON shows as zero; missing
     * strings read as empty and a missing upload time reads as 0.
     */
    fun loadSnapshot(context: Context): AltaniaDiagnosticsSnapshot {
        val appContext = context.applicationContext
        synchronized(lock) {
            val prefs = prefs(appContext)
            return AltaniaDiagnosticsSnapshot(
                enabled = prefs.getBoolean(KEY_ENABLED, false),
                pendingCount = loadPendingReportsLocked(appContext).size,
                breadcrumbCount = loadBreadcrumbsLocked(appContext).size,
                lastUploadAtMs = prefs.getLong(KEY_LAST_UPLOAD_AT_MS, 0L),
                lastUploadStatus = prefs.getString(KEY_LAST_UPLOAD_STATUS, "").orEmpty(),
                lastError = prefs.getString(KEY_LAST_ERROR, "").orEmpty()
            )
        }
    }

    /**
     * Returns the snapshot after the change, although breadcrumbs and the session start run
     * asynchronously and may not be counted yet.
     */
    fun setEnabled(context: Context, enabled: Boolean): AltaniaDiagnosticsSnapshot {
        val appContext = context.applicationContext
        if (!enabled) {
            // Recorded before the flag is cleared, because recordBreadcrumb skips while disabled.
            recordBreadcrumb(appContext, "diagnostics_disabled", "Hidden testing diagnostics turned off.")
        }
        synchronized(lock) {
            // commit rather than apply so the flag is written before any following isEnabled check
            // or coroutine reads the file.
            prefs(appContext).edit().putBoolean(KEY_ENABLED, enabled).commit()
            if (!enabled) {
                // Marks the session closed so a later enable does not report this deliberate stop
                // as an unclean previous session.
                prefs(appContext).edit().putBoolean(KEY_SESSION_OPEN, false).apply()
            }
        }
        if (enabled) {
            // Recorded after the flag is committed, since recordBreadcrumb returns early while
            // disabled.
            recordBreadcrumb(appContext, "diagnostics_enabled", "Hidden testing diagnostics turned on.")
            scope.launch {
                startSession(appContext)
                flushPending(appContext, "enabled")
            }
        }
        return loadSnapshot(appContext)
    }

    /**
     * The enabled check and the breadcrumb fields are taken on the caller's thread; only the
     * storage write is deferred. A blank event such as "   " becomes "event", and event and detail
     * are cut to 80 and 240 characters.
     */
    fun recordBreadcrumb(
        context: Context,
        event: String,
        detail: String = "",
        attributes: Map<String, Any?> = emptyMap()
    ) {
        val appContext = context.applicationContext
        if (!isEnabled(appContext)) {
            return
        }
        val breadcrumb = DiagnosticBreadcrumb(
            atMs = System.currentTimeMillis(),
            event = event.trim().ifBlank { "event" }.take(80),
            detail = detail.trim().take(240),
            attributes = sanitizeAttributes(attributes)
        )
        scope.launch {
            synchronized(lock) {
                // With 60 breadcrumbs stored, adding one makes 61 and takeLast drops the oldest,
                // so the list never grows past MAX_BREADCRUMBS.
                val next = loadBreadcrumbsLocked(appContext)
                    .toMutableList()
                    .apply {
                        add(breadcrumb)
                    }
                    .takeLast(MAX_BREADCRUMBS)
                saveBreadcrumbsLocked(appContext, next)
            }
        }
    }

    /**
     * Limited to one report per 15 minutes under the rate-limit key derived from "slow_launch".
     */
    fun recordSlowLaunch(context: Context, durationMs: Long, entryPoint: String) {
        recordIssue(
            context = context,
            type = "slow_launch",
            summary = "Altania took too long to become interactive after launch.",
            detail = "Launch path took ${durationMs}ms before the dashboard became interactive.",
            attributes = mapOf(
                "entryPoint" to entryPoint,
                "durationMs" to durationMs
            ),
            cooldownMs = SLOW_LAUNCH_RATE_LIMIT_MS
        )
    }

    /**
     * Limited to one report per 10 minutes, tracked separately from slow launches because the type
     * string differs.
     */
    fun recordSlowResume(context: Context, durationMs: Long, entryPoint: String) {
        recordIssue(
            context = context,
            type = "slow_resume",
            summary = "Altania took too long to return from the screen saver or background.",
            detail = "Resume path took ${durationMs}ms before the dashboard became interactive again.",
            attributes = mapOf(
                "entryPoint" to entryPoint,
                "durationMs" to durationMs
            ),
            cooldownMs = SLOW_RESUME_RATE_LIMIT_MS
        )
    }

    /**
     * A blank reason is shown as "unknown" in the detail, while the attribute keeps the blank
     * value and sanitizeAttributes then drops it.
     */
    fun recordWatchdogRecovery(context: Context, reason: String) {
        recordIssue(
            context = context,
            type = "watchdog_recovery",
            summary = "Altania watchdog had to restart or recover the child shell.",
            detail = "Watchdog restart reason: ${reason.ifBlank { "unknown" }}.",
            attributes = mapOf("reason" to reason),
            cooldownMs = WATCHDOG_RATE_LIMIT_MS
        )
    }

    /**
     * The rate limit is keyed by type, so calls with the same type share one cooldown window; the
     * default window is five minutes.
     */
    fun recordIssue(
        context: Context,
        type: String,
        summary: String,
        detail: String = "",
        attributes: Map<String, Any?> = emptyMap(),
        cooldownMs: Long = 5 * 60 * 1000L
    ) {
        val appContext = context.applicationContext
        if (!isEnabled(appContext)) {
            return
        }
        scope.launch {
            synchronized(lock) {
                // Checking the limit also records the current time, so the report that passes
                // starts the next window; return@launch leaves the whole coroutine, so a
                // rate-limited call also skips the flush.
                if (!consumeRateLimitLocked(appContext, type, cooldownMs)) {
                    return@launch
                }
                val breadcrumbs = loadBreadcrumbsLocked(appContext)
                queuePendingReportLocked(
                    appContext,
                    buildReportLocked(
                        context = appContext,
                        type = type,
                        summary = summary,
                        detail = detail,
                        breadcrumbs = breadcrumbs,
                        extraDevice = sanitizeAttributes(attributes)
                    )
                )
            }
            // Called after the lock is released; flushPending launches its own coroutine, and the
            // upload takes the lock only for short reads and writes.
            flushPending(appContext, type)
        }
    }

    /**
     * Unlike recordIssue this skips the rate limit, so every manual request queues a new report,
     * subject to the 12-report cap.
     */
    fun sendManualSnapshot(context: Context) {
        val appContext = context.applicationContext
        if (!isEnabled(appContext)) {
            return
        }
        scope.launch {
            synchronized(lock) {
                val breadcrumbs = loadBreadcrumbsLocked(appContext)
                queuePendingReportLocked(
                    appContext,
                    buildReportLocked(
                        context = appContext,
                        type = "manual_snapshot",
                        summary = "Manual diagnostics snapshot requested from the hidden parent testing panel.",
                        detail = "A parent manually asked Altania to upload the latest diagnostic snapshot.",
                        breadcrumbs = breadcrumbs
                    )
                )
            }
            flushPending(appContext, "manual")
        }
    }

    /**
     * The reason string is passed through to the device payload and the upload metadata so the
     * server can see what triggered the flush.
     */
    fun flushPending(context: Context, reason: String) {
        val appContext = context.applicationContext
        if (!isEnabled(appContext)) {
            return
        }
        scope.launch {
            uploadPendingReports(appContext, reason)
        }
    }

    /**
     * Clearing the session-open flag is what marks the session as ended cleanly; without this call
     * the next startSession reports an unclean previous session.
     */
    fun markUiHidden(context: Context) {
        val appContext = context.applicationContext
        if (!isEnabled(appContext)) {
            return
        }
        scope.launch {
            synchronized(lock) {
                prefs(appContext).edit().putBoolean(KEY_SESSION_OPEN, false).apply()
            }
        }
    }

    /**
     * Breadcrumbs are read before they are reset so an unclean-session report carries the trail
     * that led up to the previous ending.
     */
    private fun startSession(context: Context) {
        synchronized(lock) {
            if (!isEnabledLocked(context)) {
                return
            }
            val prefs = prefs(context)
            val previousOpen = prefs.getBoolean(KEY_SESSION_OPEN, false)
            val previousSessionId = prefs.getString(KEY_SESSION_ID, "").orEmpty()
            val previousSessionStartedAt = prefs.getLong(KEY_SESSION_STARTED_AT_MS, 0L)
            val breadcrumbs = loadBreadcrumbsLocked(context)
            // Both the open flag and a non-blank session id are required, so a first run with no
            // stored session never produces this report.
            if (previousOpen && previousSessionId.isNotBlank()) {
                queuePendingReportLocked(
                    context,
                    buildReportLocked(
                        context = context,
                        type = "unclean_previous_session",
                        summary = "Altania restarted after the previous foreground session ended unexpectedly.",
                        detail = "The previous session did not mark itself as cleanly hidden before the next launch.",
                        breadcrumbs = breadcrumbs,
                        extraDevice = mapOf(
                            "previousSessionId" to previousSessionId,
                            "previousSessionStartedAtMs" to previousSessionStartedAt
                        )
                    )
                )
            }
            val newSessionId = UUID.randomUUID().toString()
            // The breadcrumb reset and the session_start write are two apply calls on the same
            // file, applied in order, so the stored list ends up holding only the session_start
            // entry.
            prefs.edit()
                .putString(KEY_SESSION_ID, newSessionId)
                .putLong(KEY_SESSION_STARTED_AT_MS, System.currentTimeMillis())
                .putBoolean(KEY_SESSION_OPEN, true)
                .putString(KEY_BREADCRUMBS, "[]")
                .apply()
            saveBreadcrumbsLocked(
                context,
                listOf(
                    DiagnosticBreadcrumb(
                        atMs = System.currentTimeMillis(),
                        event = "session_start",
                        detail = "Diagnostics session started.",
                        attributes = emptyMap()
                    )
                )
            )
        }
    }

    /**
     * Called under the lock from install, so the previous handler is captured exactly once.
     */
    private fun installExceptionHandler(context: Context) {
        previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                handleUncaughtException(context, thread, throwable)
            }
            // Without a previous handler, the thread group's handler gives the platform's default
            // crash behaviour.
            previousExceptionHandler?.uncaughtException(thread, throwable)
                ?: thread.threadGroup?.uncaughtException(thread, throwable)
        }
    }

    /**
     * Runs synchronously on the crashing thread, because the process is about to end and a
     * coroutine would not get to run.
     */
    private fun handleUncaughtException(
        context: Context,
        thread: Thread,
        throwable: Throwable
    ) {
        synchronized(lock) {
            if (!isEnabledLocked(context)) {
                return
            }
            val breadcrumbs = loadBreadcrumbsLocked(context)
            // commit = true writes the queue to disk before returning, since a deferred apply
            // could be lost when the process dies.
            queuePendingReportLocked(
                context,
                buildReportLocked(
                    context = context,
                    type = "uncaught_exception",
                    summary = throwable.javaClass.simpleName.ifBlank { "Unhandled exception" },
                    detail = throwable.message.orEmpty().take(240),
                    breadcrumbs = breadcrumbs,
                    stackTrace = stackTraceString(throwable),
                    threadName = thread.name,
                    extraDevice = mapOf(
                        "threadName" to thread.name,
                        "threadId" to thread.id
                    )
                ),
                commit = true
            )
            // Closing the session here keeps the next start from queuing a second, unclean-session
            // report for the same crash.
            prefs(context).edit().putBoolean(KEY_SESSION_OPEN, false).commit()
        }
    }

    /**
     * Returns without touching the status fields when the user is not unlocked, no Firebase user
     * is signed in, or the queue is empty, so those cases never show as a failure.
     */
    private fun uploadPendingReports(context: Context, reason: String) {
        if (!StartupReadiness.isUserUnlocked(context)) {
            return
        }
        val user = FirebaseAuth.getInstance().currentUser ?: return
        // The queue is copied under the lock and the network work runs without it, so other
        // threads can keep queuing during the upload.
        val pending = synchronized(lock) { loadPendingReportsLocked(context) }
        if (pending.isEmpty()) {
            return
        }
        val db = FirebaseDatabase.getInstance("https://diagnostics-db.example/").reference
        val deviceKey = resolveDeviceKey(context)
        // Data is written under v1/users/<uid>/diagnostics/<deviceKey>, with device, reports and
        // meta children.
        val root = db.child("v1").child("users").child(user.uid)
            .child("diagnostics").child(deviceKey)
        // Tasks.await blocks the calling thread, so this must only run on the IO scope. Any
        // failure, or a write still unanswered after UPLOAD_TIMEOUT_SECONDS, leaves the stored
        // pending reports in place for the next flush.
        runCatching {
            Tasks.await(root.child("device").updateChildren(buildDevicePayload(context, reason)), UPLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            // Each report is written at its own id, so re-sending a report after a partial failure
            // overwrites the same child instead of duplicating it.
            pending.forEach { report ->
                Tasks.await(root.child("reports").child(report.id).setValue(report.toUploadMap()), UPLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            }
            Tasks.await(
                root.child("meta").updateChildren(
                    mapOf(
                        "lastUploadAtMs" to ServerValue.TIMESTAMP,
                        "lastUploadReason" to reason,
                        "lastUploadedCount" to pending.size,
                        "lastUploadedVersion" to "2.0.63",
                        "updatedAtMs" to ServerValue.TIMESTAMP
                    )
                ),
                UPLOAD_TIMEOUT_SECONDS,
                TimeUnit.SECONDS
            )
        }.onSuccess {
            synchronized(lock) {
                // Only the uploaded reports leave the queue; one queued during the upload stays for
                // the next flush. commit so the queue is on disk before a later flush reads it.
                val uploadedIds = pending.map { report -> report.id }.toSet()
                // Filtering by id against a fresh read keeps reports queued during the upload; for
                // example, with 3 uploaded and 1 new, only the new one remains.
                savePendingReportsLocked(
                    context,
                    loadPendingReportsLocked(context).filterNot { report -> report.id in uploadedIds },
                    commit = true
                )
                prefs(context).edit()
                    .putLong(KEY_LAST_UPLOAD_AT_MS, System.currentTimeMillis())
                    .putString(KEY_LAST_UPLOAD_STATUS, "Uploaded ${pending.size} report(s).")
                    .putString(KEY_LAST_ERROR, "")
                    .apply()
            }
        }.onFailure { throwable ->
            synchronized(lock) {
                // The queue is left unchanged, so the same reports are sent again on the next
                // flush; the error message is cut to 240 characters.
                prefs(context).edit()
                    .putString(KEY_LAST_UPLOAD_STATUS, "Waiting to retry upload.")
                    .putString(KEY_LAST_ERROR, throwable.message.orEmpty().take(240))
                    .apply()
            }
        }
    }

    /**
     * The Android ID is never sent raw: only the first 24 hex characters of its SHA-256 hash go
     * out, and a blank ID gives an empty string.
     */
    private fun buildDevicePayload(context: Context, reason: String): Map<String, Any?> {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            .orEmpty()
        // If HardeningInspector.inspect throws, the five permission fields are left out of the
        // payload rather than sent as false.
        val inspection = runCatching { HardeningInspector.inspect(context) }.getOrNull()
        return buildMap {
            put("packageName", "family.altania.app")
            put("versionName", "2.0.63")
            put("versionCode", 205)
            put("manufacturer", Build.MANUFACTURER.orEmpty())
            put("model", Build.MODEL.orEmpty())
            put("sdkInt", Build.VERSION.SDK_INT)
            put("deviceKey", resolveDeviceKey(context))
            put("androidIdHash", sha256(androidId).take(24))
            put("trigger", reason)
            put("processUptimeMs", SystemClock.elapsedRealtime())
            if (inspection != null) {
                put("deviceOwnerEnabled", inspection.deviceOwnerEnabled)
                put("deviceAdminEnabled", inspection.deviceAdminEnabled)
                put("accessibilityEnabled", inspection.accessibilityEnabled)
                put("overlayEnabled", inspection.overlayEnabled)
                put("batteryOptimizationIgnored", inspection.batteryOptimizationIgnored)
            }
        }
    }

    /**
     * If the application is not AltaniaApplication or reading its state throws, every string field
     * is empty and every boolean is false instead of the build failing.
     */
    private fun buildAppStatePayload(context: Context): Map<String, Any?> {
        val appContext = context.applicationContext
        val state = runCatching {
            (appContext as? AltaniaApplication)?.repository?.state?.value
        }.getOrNull()
        val currentUser = FirebaseAuth.getInstance().currentUser
        return buildMap {
            put("householdName", state?.householdName.orEmpty().take(120))
            put("deviceRole", state?.deviceRole?.name.orEmpty())
            put("installedDeviceRole", state?.effectiveInstalledDeviceRole?.name.orEmpty())
            put("installMode", state?.installMode?.name.orEmpty())
            put("onboardingComplete", state?.onboardingComplete ?: false)
            put("managedProvisioningActive", state?.managedProvisioningActive ?: false)
            put("backendDeviceId", state?.backendDeviceId.orEmpty().take(120))
            put("activeChildId", state?.activeChildId.orEmpty().take(120))
            put("activeChildName", state?.activeChild?.name.orEmpty().take(120))
            put("restrictionMode", state?.activeRestrictionMode?.name.orEmpty())
            put("parentToolsUnlocked", runCatching {
                (appContext as? AltaniaApplication)?.repository?.parentToolsUnlocked?.value ?: false
            }.getOrDefault(false))
            put("signedInEmail", currentUser?.email.orEmpty().take(160))
        }
    }

    /**
     * Text fields are cut to fixed lengths (summary 160, detail 320, thread name 80, stack trace
     * 7000). The extra device entries are added after the device payload, so an extra key with the
     * same name replaces the payload's value.
     */
    private fun buildReportLocked(
        context: Context,
        type: String,
        summary: String,
        detail: String,
        breadcrumbs: List<DiagnosticBreadcrumb>,
        extraDevice: Map<String, Any?> = emptyMap(),
        stackTrace: String = "",
        threadName: String = ""
    ): DiagnosticReport {
        val normalizedExtraDevice = sanitizeAttributes(extraDevice)
        val prefs = prefs(context)
        return DiagnosticReport(
            type = type,
            summary = summary.take(160),
            detail = detail.take(320),
            createdAtMs = System.currentTimeMillis(),
            sessionId = prefs.getString(KEY_SESSION_ID, "").orEmpty(),
            uploadReason = type,
            threadName = threadName.take(80),
            stackTrace = stackTrace.take(STACK_TRACE_LIMIT),
            breadcrumbs = breadcrumbs.takeLast(MAX_BREADCRUMBS),
            device = buildDevicePayload(context, type) + normalizedExtraDevice,
            appState = buildAppStatePayload(context)
        )
    }

    /**
     * The queue is capped at 12: adding a 13th report drops the oldest, so under heavy load the
     * earliest reports are lost first.
     */
    private fun queuePendingReportLocked(
        context: Context,
        report: DiagnosticReport,
        commit: Boolean = false
    ): DiagnosticReport {
        val pending = loadPendingReportsLocked(context)
            .toMutableList()
            .apply { add(report) }
            .takeLast(MAX_PENDING_REPORTS)
        savePendingReportsLocked(context, pending, commit)
        return report
    }

    /**
     * The type is lower-cased and each run of other characters becomes "_", so "Slow Launch!" maps
     * to slow_launch_. With a 600000 ms cooldown, last allowed at 1000000 and now 1500000, the gap
     * of 500000 is under the cooldown, so the call returns false and stores nothing. A cooldown of
     * zero or less always passes and stores no time.
     */
    private fun consumeRateLimitLocked(context: Context, key: String, cooldownMs: Long): Boolean {
        if (cooldownMs <= 0L) {
            return true
        }
        val now = System.currentTimeMillis()
        val cleanedKey = key.lowercase(Locale.US).replace(Regex("[^a-z0-9_]+"), "_")
        val rateLimitKey = ISSUE_RATE_LIMIT_PREFIX + cleanedKey
        val lastAllowedAt = prefs(context).getLong(rateLimitKey, 0L)
        if ((now - lastAllowedAt) < cooldownMs) {
            return false
        }
        prefs(context).edit().putLong(rateLimitKey, now).apply()
        return true
    }

    /**
     * A missing, blank or unparseable JSON string all give an empty list, so one bad write loses
     * the trail instead of crashing the caller.
     */
    private fun loadBreadcrumbsLocked(context: Context): List<DiagnosticBreadcrumb> {
        val json = prefs(context).getString(KEY_BREADCRUMBS, null).orEmpty()
        if (json.isBlank()) {
            return emptyList()
        }
        return runCatching {
            val type = object : TypeToken<List<DiagnosticBreadcrumb>>() {}.type
            gson.fromJson<List<DiagnosticBreadcrumb>>(json, type)
        }.getOrDefault(emptyList())
    }

    private fun saveBreadcrumbsLocked(context: Context, breadcrumbs: List<DiagnosticBreadcrumb>) {
        prefs(context).edit()
            .putString(KEY_BREADCRUMBS, gson.toJson(breadcrumbs))
            .apply()
    }

    private fun loadPendingReportsLocked(context: Context): List<DiagnosticReport> {
        val json = prefs(context).getString(KEY_PENDING_REPORTS, null).orEmpty()
        if (json.isBlank()) {
            return emptyList()
        }
        return runCatching {
            val type = object : TypeToken<List<DiagnosticReport>>() {}.type
            gson.fromJson<List<DiagnosticReport>>(json, type)
        }.getOrDefault(emptyList())
    }

    private fun savePendingReportsLocked(
        context: Context,
        reports: List<DiagnosticReport>,
        commit: Boolean = false
    ) {
        // commit blocks until the write is on disk, while apply returns at once and writes in the
        // background; callers pick commit where the write must survive an immediate crash or be
        // seen by a following read.
        val editor = prefs(context)
            .edit()
            .putString(KEY_PENDING_REPORTS, gson.toJson(reports))
        if (commit) {
            editor.commit()
        } else {
            editor.apply()
        }
    }

    /**
     * Takes the lock for the read; code that already holds the lock calls isEnabledLocked
     * directly.
     */
    private fun isEnabled(context: Context): Boolean {
        return synchronized(lock) { isEnabledLocked(context) }
    }

    private fun isEnabledLocked(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_ENABLED, false)
    }

    /**
     * The file is opened from whatever context StartupReadiness.storageContext returns, so every
     * reader and writer here goes through the same storage.
     */
    private fun prefs(context: Context): SharedPreferences {
        return StartupReadiness
            .storageContext(context.applicationContext)
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Once a key is cached it is returned on every later call, even if the backend device id
     * appears or changes afterwards.
     */
    private fun resolveDeviceKey(context: Context): String {
        val cachedKey = synchronized(lock) {
            prefs(context).getString(KEY_LAST_KNOWN_DEVICE_KEY, "").orEmpty()
        }
        if (cachedKey.isNotBlank()) {
            return cachedKey
        }
        val state = runCatching {
            (context.applicationContext as? AltaniaApplication)?.repository?.state?.value
        }.getOrNull()
        // Falls back to "android-" plus 16 hex characters of the hashed Android ID when the
        // backend id is missing or blank.
        val deviceKey = state?.backendDeviceId?.trim().takeUnless { it.isNullOrBlank() }
            ?: run {
                val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                    .orEmpty()
                "android-${sha256(androidId).take(16)}"
            }
        // For example, "Tablet ID#7" becomes "tablet-id-7". A blank Android ID yields "android-",
        // which the dash trim turns into "android", and a key that is empty after normalizing
        // becomes "android-unknown".
        val normalizedKey = deviceKey.lowercase(Locale.US)
            .replace(Regex("[^a-z0-9_-]+"), "-")
            .trim('-')
            .take(80)
            .ifBlank { "android-unknown" }
        synchronized(lock) {
            prefs(context).edit().putString(KEY_LAST_KNOWN_DEVICE_KEY, normalizedKey).apply()
        }
        return normalizedKey
    }

    /**
     * Every value is turned into a trimmed string of at most 180 characters, so 4200L becomes
     * "4200". Entries whose key or value ends up blank, including null values, are dropped, and
     * keys are cut to 60 characters.
     */
    private fun sanitizeAttributes(attributes: Map<String, Any?>): Map<String, String> {
        return attributes.mapNotNull { (key, value) ->
            val safeKey = key.trim().take(60)
            val safeValue = value?.toString()?.trim()?.take(180).orEmpty()
            if (safeKey.isBlank() || safeValue.isBlank()) {
                null
            } else {
                safeKey to safeValue
            }
        }.toMap()
    }

    /**
     * Blank optional fields are left out instead of sent empty, and uploadedAtMs is a server
     * placeholder that the database fills with its own time on write.
     */
    private fun DiagnosticReport.toUploadMap(): Map<String, Any?> {
        return buildMap {
            put("id", id)
            put("type", type)
            put("summary", summary)
            if (detail.isNotBlank()) put("detail", detail)
            put("createdAtMs", createdAtMs)
            put("sessionId", sessionId)
            put("uploadReason", uploadReason)
            if (threadName.isNotBlank()) put("threadName", threadName)
            durationMs?.let { put("durationMs", it) }
            if (stackTrace.isNotBlank()) put("stackTrace", stackTrace)
            put("breadcrumbs", breadcrumbs.map { breadcrumb ->
                buildMap<String, Any> {
                    put("atMs", breadcrumb.atMs)
                    put("event", breadcrumb.event)
                    if (breadcrumb.detail.isNotBlank()) put("detail", breadcrumb.detail)
                    if (breadcrumb.attributes.isNotEmpty()) put("attributes", breadcrumb.attributes)
                }
            })
            put("device", device)
            put("appState", appState)
            put("uploadedAtMs", ServerValue.TIMESTAMP)
        }
    }

    /**
     * Truncated to the same 7000-character limit used when the report is built.
     */
    private fun stackTraceString(throwable: Throwable): String {
        val writer = StringWriter()
        throwable.printStackTrace(PrintWriter(writer))
        return writer.toString().take(STACK_TRACE_LIMIT)
    }

    /**
     * Returns 64 lowercase hex characters from the UTF-8 bytes, or an empty string for blank input
     * so callers never hash an empty ID.
     */
    private fun sha256(value: String): String {
        if (value.isBlank()) {
            return ""
        }
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private const val KEY_BREADCRUMBS = "breadcrumbs"
    private const val KEY_LAST_UPLOAD_AT_MS = "last_upload_at_ms"
    private const val KEY_LAST_UPLOAD_STATUS = "last_upload_status"
    private const val KEY_LAST_ERROR = "last_error"
    private const val KEY_SESSION_ID = "session_id"
    private const val KEY_SESSION_STARTED_AT_MS = "session_started_at_ms"
    private const val KEY_SESSION_OPEN = "session_open"
    private const val ISSUE_RATE_LIMIT_PREFIX = "issue_rate_limit_"
    /**
     * Caps on the stored breadcrumb trail and on the number of queued reports; older entries are
     * dropped first.
     */
    private const val MAX_BREADCRUMBS = 60
    private const val MAX_PENDING_REPORTS = 12
    /**
     * Each single database write may wait this long before the upload counts as failed and is
     * retried on the next flush.
     */
    private const val UPLOAD_TIMEOUT_SECONDS = 30L
    private const val STACK_TRACE_LIMIT = 7000
    private const val SLOW_LAUNCH_RATE_LIMIT_MS = 15 * 60 * 1000L
    private const val SLOW_RESUME_RATE_LIMIT_MS = 10 * 60 * 1000L
    private const val WATCHDOG_RATE_LIMIT_MS = 15 * 60 * 1000L
}
