/*
 * Checks a remote server for a newer APK build of the running app, then streams it into an Android
 * PackageInstaller session, verifies its SHA-256 and commits the install, keeping all state in
 * device-protected SharedPreferences. checkForUpdates compares a remote checksum and optional
 * version metadata against a cached hash of the installed APK. installLatestUpdate forces a fresh
 * check before downloading, and maybeAutoUpdate runs it only when both opt-in flags are set and
 * the six-hour throttle allows a new check. The install outcome arrives later as a broadcast to
 * AltaniaAppUpdateReceiver, whose handlers call the internal record and handle methods that reset
 * the shared progress and pending keys. Each public method returns a snapshot read back through
 * loadSnapshot, and installs that came from Google Play skip the network and install paths.
 */
package com.altania.updates

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.util.Base64
import android.util.Log
import com.altania.auth.backendBaseUrl
import com.google.gson.Gson
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds no mutable in-memory state besides the Gson instance; every flag and progress value lives
 * in preferences, so the broadcast-driven callbacks and a restarted process see what the install
 * path wrote.
 */
object AltaniaAppUpdateManager {
    private const val TAG = "AltaniaAppUpdateManager"
    private const val PREFS_NAME = "altania_app_updates"
    private const val KEY_AUTO_UPDATE_ENABLED = "auto_update_enabled"
    /**
     * Auto-update counts as enabled only when this key and KEY_AUTO_UPDATE_ENABLED are both true;
     * setAutoUpdateEnabled always writes them together.
     */
    private const val KEY_AUTO_UPDATE_EXPLICIT_OPT_IN = "auto_update_explicit_opt_in"
    private const val KEY_LAST_CHECKED_AT = "last_checked_at"
    private const val KEY_LAST_REMOTE_CHECKSUM = "last_remote_checksum"
    private const val KEY_LAST_REMOTE_VERSION_NAME = "last_remote_version_name"
    private const val KEY_LAST_REMOTE_VERSION_CODE = "last_remote_version_code"
    private const val KEY_LAST_REMOTE_VERSION_LABEL = "last_remote_version_label"
    private const val KEY_LAST_REMOTE_RELEASE_NOTES_JSON = "last_remote_release_notes_json"
    /**
     * Cached hash of the installed APK; valid only while KEY_LAST_LOCAL_UPDATE_TIME equals the
     * package's current lastUpdateTime.
     */
    private const val KEY_LAST_LOCAL_CHECKSUM = "last_local_checksum"
    private const val KEY_LAST_LOCAL_UPDATE_TIME = "last_local_update_time"
    private const val KEY_LAST_INSTALL_STATUS = "last_install_status"
    private const val KEY_LAST_ERROR = "last_error"
    private const val KEY_UPDATE_AVAILABLE = "update_available"
    private const val KEY_INSTALL_IN_PROGRESS = "install_in_progress"
    private const val KEY_PENDING_USER_ACTION_ALLOWED = "pending_user_action_allowed"
    /**
     * A non-blank value marks an install that was handed to the session; recordPackageReplaced
     * treats it as proof that a replacement came from this flow.
     */
    private const val KEY_PENDING_TARGET_CHECKSUM = "pending_target_checksum"
    private const val KEY_LAST_INSTALL_SESSION_ID = "last_install_session_id"
    private const val KEY_LAST_INSTALL_COMMITTED_AT = "last_install_committed_at"
    private const val KEY_LAST_INSTALL_TRIGGER = "last_install_trigger"
    private const val KEY_INSTALL_PROGRESS_PERCENT = "install_progress_percent"
    private const val KEY_INSTALL_PROGRESS_STAGE = "install_progress_stage"
    private const val KEY_INSTALL_PROGRESS_DETAIL = "install_progress_detail"
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, the minimum gap between non-forced remote checks.
     */
    private const val AUTO_CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L // 6 hours
    private const val INSTALL_TRIGGER_MANUAL = "manual"
    private const val INSTALL_TRIGGER_AUTO = "auto"

    // Each channel has its own APK and checksum file; the channel is selected from
    // the running app's signing certificate digest.
    private const val PARENT_RELEASE_APK_FILENAME = "altania-latest-release.apk"
    private const val PARENT_RELEASE_CHECKSUM_FILENAME = "altania-latest-release.sha256.txt"
    private const val CHILD_RELEASE_APK_FILENAME = "altania-child-release.apk"
    private const val CHILD_RELEASE_CHECKSUM_FILENAME = "altania-child-release.sha256.txt"
    private const val DEBUG_APK_FILENAME = "altania-latest-debug.bin"
    private const val DEBUG_CHECKSUM_FILENAME = "altania-latest-debug.sha256.txt"

    private const val VERSION_METADATA_FILENAME = "app-version.json"
    /**
     * Installer package name compared against getInstallSourceInfo in isPlayStoreInstall.
     */
    private const val PLAY_STORE_PACKAGE = "com.android.vending"
    // SHA-256 hex signing-certificate digests for each channel.
    private const val RELEASE_APP_SIGNING_SHA256_HEX = ""
    private const val DEBUG_APP_SIGNING_SHA256_HEX = ""
    private val gson = Gson()

    /**
     * Per-channel download targets: each value pairs an APK file name with its checksum file name,
     * and the label is only used in progress text and logs.
     */
    private enum class UpdateChannel(
        val apkFileName: String,
        val checksumFileName: String,
        val label: String,
    ) {
        PARENT_RELEASE(PARENT_RELEASE_APK_FILENAME, PARENT_RELEASE_CHECKSUM_FILENAME, "parent release"),
        CHILD_RELEASE(CHILD_RELEASE_APK_FILENAME, CHILD_RELEASE_CHECKSUM_FILENAME, "child release"),
        DEBUG(DEBUG_APK_FILENAME, DEBUG_CHECKSUM_FILENAME, "debug"),
    }

    /**
     * Parsed form of the version metadata JSON; the defaults double as the fallback when fetching
     * fails, and a code of 0 means no usable metadata in checkForUpdates.
     */
    private data class RemoteAppVersionMetadata(
        val name: String = "",
        val code: Int = 0,
        val label: String = "",
        val notes: List<String> = emptyList(),
    ) {
        /**
         * Falls back to a label built from name and code when none is given: name "3.1" with code
         * 42 gives "APK 3.1 (42)", code 0 gives "APK 3.1", and a blank name gives an empty label.
         */
        fun resolvedLabel(): String {
            return label.ifBlank {
                when {
                    name.isBlank().not() && code > 0 -> "APK $name ($code)"
                    name.isBlank().not() -> "APK $name"
                    else -> ""
                }
            }
        }
    }

    /**
     * Single read path for UI state; only the current version code is queried live from
     * PackageManager, everything else comes from preferences with empty, zero or false defaults.
     */
    fun loadSnapshot(context: Context): AltaniaAppUpdateSnapshot {
        val prefs = prefs(context)
        return AltaniaAppUpdateSnapshot(
            currentVersionName = "2.0.63",
            currentVersionCode = currentVersionCode(context),
            latestVersionName = prefs.getString(KEY_LAST_REMOTE_VERSION_NAME, "").orEmpty(),
            latestVersionCode = prefs.getInt(KEY_LAST_REMOTE_VERSION_CODE, 0),
            latestVersionLabel = prefs.getString(KEY_LAST_REMOTE_VERSION_LABEL, "").orEmpty(),
            latestReleaseNotes = decodeReleaseNotes(prefs.getString(KEY_LAST_REMOTE_RELEASE_NOTES_JSON, null)),
            autoUpdateEnabled = isAutoUpdateEnabled(prefs),
            updateAvailable = prefs.getBoolean(KEY_UPDATE_AVAILABLE, false),
            installInProgress = prefs.getBoolean(KEY_INSTALL_IN_PROGRESS, false),
            installProgressPercent = prefs.getInt(KEY_INSTALL_PROGRESS_PERCENT, 0),
            installProgressStage = prefs.getString(KEY_INSTALL_PROGRESS_STAGE, "").orEmpty(),
            installProgressDetail = prefs.getString(KEY_INSTALL_PROGRESS_DETAIL, "").orEmpty(),
            lastCheckedAt = prefs.getLong(KEY_LAST_CHECKED_AT, 0L),
            lastRemoteChecksum = prefs.getString(KEY_LAST_REMOTE_CHECKSUM, "").orEmpty(),
            lastInstallStatus = prefs.getString(KEY_LAST_INSTALL_STATUS, "").orEmpty(),
            lastError = prefs.getString(KEY_LAST_ERROR, "").orEmpty(),
        )
    }

    /**
     * Turning auto-update off also clears the explicit opt-in, so re-enabling always needs a new
     * call with true; apply updates the in-memory preferences at once, so the returned snapshot
     * already reflects the change.
     */
    fun setAutoUpdateEnabled(context: Context, enabled: Boolean): AltaniaAppUpdateSnapshot {
        prefs(context).edit()
            .putBoolean(KEY_AUTO_UPDATE_ENABLED, enabled)
            .putBoolean(KEY_AUTO_UPDATE_EXPLICIT_OPT_IN, enabled)
            .apply()
        return loadSnapshot(context)
    }

    /**
     * Runs on the IO dispatcher because it may hash the installed APK and does blocking HTTP
     * requests.
     */
    suspend fun checkForUpdates(context: Context, forceRemote: Boolean = true): AltaniaAppUpdateSnapshot = withContext(Dispatchers.IO) {
        val prefs = prefs(context)
        val now = System.currentTimeMillis()
        // A Play-installed copy never reports an update: availability, progress and the remote
        // checksum are cleared and a status message points to the store instead.
        if (isPlayStoreInstall(context)) {
            prefs.edit()
                .putLong(KEY_LAST_CHECKED_AT, now)
                .putBoolean(KEY_UPDATE_AVAILABLE, false)
                .putBoolean(KEY_INSTALL_IN_PROGRESS, false)
                .putInt(KEY_INSTALL_PROGRESS_PERCENT, 0)
                .putString(KEY_INSTALL_PROGRESS_STAGE, "")
                .putString(KEY_INSTALL_PROGRESS_DETAIL, "")
                .putString(KEY_LAST_REMOTE_CHECKSUM, "")
                .putString(KEY_LAST_INSTALL_STATUS, "This install came from Google Play. Use Play Store updates instead.")
                .putString(KEY_LAST_ERROR, "")
                .apply()
            return@withContext loadSnapshot(context)
        }
        // Hashing happens before the throttle check, but the cache in currentPackageChecksum keeps
        // repeated calls cheap until the package is updated.
        val localChecksum = currentPackageChecksum(context)
        val channel = currentUpdateChannel(context)
        // Throttle applies only to non-forced checks; 0 means never checked. Example: a check two
        // hours ago gives 7,200,000 < 21,600,000, so the stored snapshot is returned without
        // touching the network.
        if (forceRemote.not()) {
            val lastCheckedAt = prefs.getLong(KEY_LAST_CHECKED_AT, 0L)
            if (lastCheckedAt > 0L && now - lastCheckedAt < AUTO_CHECK_INTERVAL_MS) {
                return@withContext loadSnapshot(context)
            }
        }

        // A failure to fetch or parse the checksum lands in onFailure; the previous checksum and
        // availability flag are kept, and the check time is still written, so the throttle also
        // counts failed attempts.
        runCatching {
            val remoteChecksum = fetchRemoteChecksum(channel)
            // Metadata is optional: any failure here is swallowed into the default instance, whose
            // code 0 disables the version comparison below.
            val remoteVersionMetadata = runCatching { fetchRemoteVersionMetadata() }.getOrDefault(RemoteAppVersionMetadata())
            val hasRemoteVersionMetadata = remoteVersionMetadata.code > 0
            val currentVersionCode = currentVersionCode(context)
            // Without metadata, a differing checksum alone decides. Example: remote code 120 with
            // current 118 is newer, while remote 118 is not newer even when its checksum differs.
            val remoteIsNewer = !hasRemoteVersionMetadata || remoteVersionMetadata.code > currentVersionCode
            // All three must hold: a readable remote checksum, a different local build and a
            // remote version that is not older or equal.
            val updateAvailable = remoteChecksum.isNotBlank() && remoteChecksum != localChecksum && remoteIsNewer
            prefs.edit()
                .putLong(KEY_LAST_CHECKED_AT, now)
                .putString(KEY_LAST_REMOTE_CHECKSUM, remoteChecksum)
                .putString(KEY_LAST_REMOTE_VERSION_NAME, remoteVersionMetadata.name)
                .putInt(KEY_LAST_REMOTE_VERSION_CODE, remoteVersionMetadata.code)
                .putString(KEY_LAST_REMOTE_VERSION_LABEL, remoteVersionMetadata.resolvedLabel())
                .putString(KEY_LAST_REMOTE_RELEASE_NOTES_JSON, encodeReleaseNotes(remoteVersionMetadata.notes))
                .putBoolean(KEY_UPDATE_AVAILABLE, updateAvailable)
                .putString(KEY_LAST_ERROR, "")
                .apply()
        }.onFailure { throwable ->
            prefs.edit()
                .putLong(KEY_LAST_CHECKED_AT, now)
                .putString(KEY_LAST_ERROR, throwable.message?.ifBlank { null } ?: "Altania could not check for updates right now.")
                .apply()
        }

        // Read back through loadSnapshot so the caller sees exactly what was persisted, including
        // a recorded error.
        loadSnapshot(context)
    }

    /**
     * Background entry point: returns early unless auto-update is opted in, the build was not
     * installed from Play, an update is available and no install is already marked in progress.
     */
    suspend fun maybeAutoUpdate(context: Context): AltaniaAppUpdateSnapshot = withContext(Dispatchers.IO) {
        val snapshot = loadSnapshot(context)
        if (snapshot.autoUpdateEnabled.not()) {
            return@withContext snapshot
        }
        if (isPlayStoreInstall(context)) {
            prefs(context).edit()
                .putBoolean(KEY_UPDATE_AVAILABLE, false)
                .putBoolean(KEY_INSTALL_IN_PROGRESS, false)
                .putInt(KEY_INSTALL_PROGRESS_PERCENT, 0)
                .putString(KEY_INSTALL_PROGRESS_STAGE, "")
                .putString(KEY_INSTALL_PROGRESS_DETAIL, "")
                .putString(KEY_LAST_INSTALL_STATUS, "This install came from Google Play. Use Play Store updates instead.")
                .putString(KEY_LAST_ERROR, "")
                .apply()
            return@withContext loadSnapshot(context)
        }

        // Uses the throttled check, so repeated calls within six hours reuse the stored result
        // instead of hitting the server.
        val checkedSnapshot = checkForUpdates(context, forceRemote = false)
        // The in-progress flag keeps a second auto-run from opening a new session while one is
        // still pending.
        if (checkedSnapshot.updateAvailable.not() || checkedSnapshot.installInProgress) {
            return@withContext checkedSnapshot
        }
        // allowUserAction = false makes resolveUserActionRequirement request a silent install and
        // makes handlePendingUserAction skip launching a confirmation screen.
        installLatestUpdate(context, allowUserAction = false)
    }

    /**
     * Forces a fresh check, opens an install session, streams and hashes the APK, rejects it on
     * checksum mismatch, then commits with a broadcast callback; any failure before commit
     * abandons the session and records the error.
     */
    suspend fun installLatestUpdate(context: Context, allowUserAction: Boolean): AltaniaAppUpdateSnapshot = withContext(Dispatchers.IO) {
        if (isPlayStoreInstall(context)) {
            prefs(context).edit()
                .putBoolean(KEY_INSTALL_IN_PROGRESS, false)
                .putBoolean(KEY_UPDATE_AVAILABLE, false)
                .putInt(KEY_INSTALL_PROGRESS_PERCENT, 0)
                .putString(KEY_INSTALL_PROGRESS_STAGE, "")
                .putString(KEY_INSTALL_PROGRESS_DETAIL, "")
                .putString(KEY_LAST_INSTALL_STATUS, "This install came from Google Play. Use Play Store updates instead.")
                .putString(KEY_LAST_ERROR, "")
                .apply()
            return@withContext loadSnapshot(context)
        }
        val channel = currentUpdateChannel(context)
        // Progress moves through 5, 20, 35–85 while downloading, 85 and then 95 just before
        // commit; each step is persisted so a UI polling snapshots can show it.
        updateInstallProgress(context, percent = 5, stage = "Checking", detail = "Verifying the latest build.")
        // Forced so the target checksum is as fresh as possible; if that check fails, the stored
        // flag and checksum from the previous successful check stay in effect.
        val checkedSnapshot = checkForUpdates(context, forceRemote = true)
        // Nothing to install: clears pending and progress state so a leftover in-progress flag
        // cannot block later auto-updates.
        if (checkedSnapshot.updateAvailable.not()) {
            prefs(context).edit()
                .putString(KEY_LAST_INSTALL_STATUS, "Altania is already up to date.")
                .putString(KEY_LAST_ERROR, "")
                .putBoolean(KEY_INSTALL_IN_PROGRESS, false)
                .putBoolean(KEY_PENDING_USER_ACTION_ALLOWED, false)
                .putString(KEY_PENDING_TARGET_CHECKSUM, "")
                .putInt(KEY_INSTALL_PROGRESS_PERCENT, 0)
                .putString(KEY_INSTALL_PROGRESS_STAGE, "")
                .putString(KEY_INSTALL_PROGRESS_DETAIL, "")
                .apply()
            return@withContext loadSnapshot(context)
        }

        // The checksum the download must match; it is read from the snapshot because
        // checkForUpdates only persists it.
        val targetChecksum = checkedSnapshot.lastRemoteChecksum
        if (targetChecksum.isBlank()) {
            prefs(context).edit()
                .putString(KEY_LAST_ERROR, "Altania could not read the latest build checksum.")
                .putBoolean(KEY_INSTALL_IN_PROGRESS, false)
                .putBoolean(KEY_PENDING_USER_ACTION_ALLOWED, false)
                .putString(KEY_PENDING_TARGET_CHECKSUM, "")
                .putInt(KEY_INSTALL_PROGRESS_PERCENT, 0)
                .putString(KEY_INSTALL_PROGRESS_STAGE, "")
                .putString(KEY_INSTALL_PROGRESS_DETAIL, "")
                .apply()
            return@withContext loadSnapshot(context)
        }

        // The progress text names the channel chosen from the signing certificate.
        updateInstallProgress(context, percent = 20, stage = "Preparing", detail = "Opening the ${channel.label} update channel.")

        val installer = context.packageManager.packageInstaller
        // Decided before the session is created because it is baked into the SessionParams.
        val userActionRequirement = resolveUserActionRequirement(context, allowUserAction)
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            // Limits the session to replacing this app's own package.
            setAppPackageName(context.packageName)
            setInstallReason(PackageManager.INSTALL_REASON_USER)
            setRequireUserAction(userActionRequirement)
        }
        // createSession returns the id used for opening, abandoning and as the PendingIntent
        // request code below.
        val sessionId = installer.createSession(params)
        Log.i(TAG, "Created update session $sessionId for ${context.packageName}; userActionRequirement=$userActionRequirement channel=${channel.label}")
        // Persisted before any bytes are written so the callbacks can tell a manual install from
        // an auto one and recognise the target build; the commit time stays 0 until commit is
        // reached.
        prefs(context).edit()
            .putBoolean(KEY_INSTALL_IN_PROGRESS, true)
            .putString(KEY_LAST_INSTALL_STATUS, if (allowUserAction) "Installing update..." else "Auto-update is installing the latest Altania build...")
            .putString(KEY_LAST_ERROR, "")
            .putBoolean(KEY_PENDING_USER_ACTION_ALLOWED, allowUserAction)
            .putString(KEY_PENDING_TARGET_CHECKSUM, targetChecksum)
            .putString(KEY_LAST_INSTALL_TRIGGER, if (allowUserAction) INSTALL_TRIGGER_MANUAL else INSTALL_TRIGGER_AUTO)
            .putInt(KEY_LAST_INSTALL_SESSION_ID, sessionId)
            .putLong(KEY_LAST_INSTALL_COMMITTED_AT, 0L)
            .apply()

        try {
            // use closes the session after commit or on failure; the catch below still abandons it
            // by id.
            installer.openSession(sessionId).use { session ->
                val connection = openDownloadConnection(channel)
                try {
                    updateInstallProgress(context, percent = 35, stage = "Downloading", detail = "Fetching the update package.")
                    val downloadDigest = MessageDigest.getInstance("SHA-256")
                    connection.inputStream.use { input ->
                        session.openWrite("altania-update.apk", 0, connection.contentLengthLong.coerceAtLeast(-1L)).use { output ->
                            val contentLength = connection.contentLengthLong
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            var downloadedBytes = 0L
                            // Starts at the 35 percent already reported, so the first write only
                            // persists progress once the computed value rises above it.
                            var lastReportedPercent = 35
                            while (true) {
                                val bytesRead = input.read(buffer)
                                if (bytesRead < 0) {
                                    break
                                }
                                if (bytesRead > 0) {
                                    output.write(buffer, 0, bytesRead)
                                    downloadDigest.update(buffer, 0, bytesRead)
                                    downloadedBytes += bytesRead
                                    if (contentLength > 0L) {
                                        // Maps download progress onto 35–85. Example: 30 MB of 60
                                        // MB gives 35 + (30 × 50 / 60) = 60.
                                        val percent = 35 + ((downloadedBytes * 50L) / contentLength).toInt()
                                        // Only increases are persisted, capped at 85, so at most
                                        // about 50 preference writes happen per download instead
                                        // of one per buffer.
                                        if (percent > lastReportedPercent) {
                                            lastReportedPercent = percent.coerceAtMost(85)
                                            updateInstallProgress(
                                                context,
                                                percent = lastReportedPercent,
                                                stage = "Downloading",
                                                detail = "Downloading the latest Altania build.",
                                            )
                                        }
                                    }
                                }
                            }
                            // Flushes the written bytes to disk before the stream is closed and
                            // the session is committed.
                            session.fsync(output)
                        }
                    }
                    // Same URL-safe, unpadded Base64 form as currentPackageChecksum and the parsed
                    // remote checksum, so the strings compare directly.
                    val downloadedChecksum = Base64.encodeToString(
                        downloadDigest.digest(),
                        Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
                    )
                    // Trailing padding is stripped from the target to match the unpadded digest; a
                    // mismatch throws into the catch block, which abandons the session.
                    if (downloadedChecksum != targetChecksum.trimEnd('=')) {
                        error("The downloaded update did not match the latest build checksum.")
                    }
                    updateInstallProgress(context, percent = 85, stage = "Installing", detail = "Writing the update package.")
                } finally {
                    // Runs whether the download succeeded or threw.
                    connection.disconnect()
                }

                // Explicit intent to the receiver, so the install status broadcast only reaches
                // this app's handler.
                val callbackIntent = Intent(context, AltaniaAppUpdateReceiver::class.java).apply {
                    action = "com.altania.action.APP_UPDATE_STATUS"
                }
                // FLAG_MUTABLE lets PackageInstaller add its status extras to the intent; using
                // the session id as request code keeps each session's PendingIntent distinct.
                val callbackFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                val callbackIntentSender = PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    callbackIntent,
                    callbackFlags,
                ).intentSender
                updateInstallProgress(
                    context,
                    percent = 95,
                    stage = "Finalizing",
                    detail = if (userActionRequirement == PackageInstaller.SessionParams.USER_ACTION_REQUIRED) {
                        "Handing the update to Android. Play Protect may scan it before install continues."
                    } else {
                        "Handing the update to Android for managed install."
                    },
                )
                // Commit time is recorded just before handing the session to Android, while
                // KEY_INSTALL_IN_PROGRESS stays true until a callback clears it.
                prefs(context).edit()
                    .putLong(KEY_LAST_INSTALL_COMMITTED_AT, System.currentTimeMillis())
                    .apply()
                Log.i(TAG, "Committing update session $sessionId for ${context.packageName}")
                // commit returns immediately; the result arrives later as a broadcast, not as a
                // return value here.
                session.commit(callbackIntentSender)
            }
        } catch (throwable: Exception) {
            // Wrapped so a failing abandon cannot replace the original error; this catch also
            // covers exceptions thrown by commit itself.
            runCatching { installer.abandonSession(sessionId) }
            Log.w(TAG, "Update session $sessionId failed before commit: ${throwable.message}", throwable)
            prefs(context).edit()
                .putBoolean(KEY_INSTALL_IN_PROGRESS, false)
                .putString(KEY_LAST_ERROR, throwable.message?.ifBlank { null } ?: "Altania could not start the update install.")
                .putString(KEY_LAST_INSTALL_STATUS, "")
                .putBoolean(KEY_PENDING_USER_ACTION_ALLOWED, false)
                .putString(KEY_PENDING_TARGET_CHECKSUM, "")
                .putInt(KEY_LAST_INSTALL_SESSION_ID, 0)
                .putLong(KEY_LAST_INSTALL_COMMITTED_AT, 0L)
                .putInt(KEY_INSTALL_PROGRESS_PERCENT, 0)
                .putString(KEY_INSTALL_PROGRESS_STAGE, "")
                .putString(KEY_INSTALL_PROGRESS_DETAIL, "")
                .apply()
        }

        // For a successful commit this snapshot still shows the install in progress at 95 percent.
        loadSnapshot(context)
    }

    /**
     * Terminal success: clears the update flag, every pending key and progress, and records a
     * status message.
     */
    internal fun recordInstallSuccess(context: Context) {
        Log.i(TAG, "Update install succeeded for ${context.packageName}")
        prefs(context).edit()
            .putBoolean(KEY_INSTALL_IN_PROGRESS, false)
            .putBoolean(KEY_UPDATE_AVAILABLE, false)
            .putString(KEY_LAST_INSTALL_STATUS, "Altania updated successfully.")
            .putString(KEY_LAST_ERROR, "")
            .putBoolean(KEY_PENDING_USER_ACTION_ALLOWED, false)
            .putString(KEY_PENDING_TARGET_CHECKSUM, "")
            .putInt(KEY_LAST_INSTALL_SESSION_ID, 0)
            .putLong(KEY_LAST_INSTALL_COMMITTED_AT, 0L)
            .putInt(KEY_INSTALL_PROGRESS_PERCENT, 0)
            .putString(KEY_INSTALL_PROGRESS_STAGE, "")
            .putString(KEY_INSTALL_PROGRESS_DETAIL, "")
            .apply()
    }

    /**
     * Terminal failure: clears pending and progress state but leaves KEY_UPDATE_AVAILABLE as it
     * was, so the update can be retried.
     */
    internal fun recordInstallFailure(context: Context, message: String) {
        Log.w(TAG, "Update install failed for ${context.packageName}: $message")
        prefs(context).edit()
            .putBoolean(KEY_INSTALL_IN_PROGRESS, false)
            .putString(KEY_LAST_INSTALL_STATUS, "")
            .putString(KEY_LAST_ERROR, message)
            .putBoolean(KEY_PENDING_USER_ACTION_ALLOWED, false)
            .putString(KEY_PENDING_TARGET_CHECKSUM, "")
            .putInt(KEY_LAST_INSTALL_SESSION_ID, 0)
            .putLong(KEY_LAST_INSTALL_COMMITTED_AT, 0L)
            .putInt(KEY_INSTALL_PROGRESS_PERCENT, 0)
            .putString(KEY_INSTALL_PROGRESS_STAGE, "")
            .putString(KEY_INSTALL_PROGRESS_DETAIL, "")
            .apply()
    }

    /**
     * Called when Android asks for confirmation: manual installs launch the confirmation intent,
     * auto-installs only record that approval is needed. The allowed flag is cleared so a repeated
     * callback cannot reopen the screen, while the target checksum is kept for
     * recordPackageReplaced.
     */
    internal fun handlePendingUserAction(context: Context, confirmationIntent: Intent?, statusMessage: String) {
        val prefs = prefs(context)
        val allowUserAction = prefs.getBoolean(KEY_PENDING_USER_ACTION_ALLOWED, false)
        Log.i(TAG, "Update session needs user action for ${context.packageName}; allowed=$allowUserAction message=$statusMessage")
        prefs.edit()
            .putBoolean(KEY_INSTALL_IN_PROGRESS, false)
            .putString(
                KEY_LAST_INSTALL_STATUS,
                if (allowUserAction) {
                    "Android is verifying this update. Play Protect may scan it before the install continues."
                } else {
                    "Auto-update found a newer build, but Android still needs approval to finish installing it."
                },
            )
            .putString(KEY_LAST_ERROR, statusMessage.ifBlank { "" })
            .putBoolean(KEY_PENDING_USER_ACTION_ALLOWED, false)
            .putInt(KEY_INSTALL_PROGRESS_PERCENT, 95)
            .putString(KEY_INSTALL_PROGRESS_STAGE, "Android verification")
            .putString(
                KEY_INSTALL_PROGRESS_DETAIL,
                if (allowUserAction) {
                    "If Android shows a Play Protect scanning screen, wait for verification to finish."
                } else {
                    "Android is waiting for approval to finish the install."
                },
            )
            .apply()

        if (allowUserAction && confirmationIntent != null) {
            runCatching {
                // Required because the caller is not an Activity context.
                confirmationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(confirmationIntent)
            }.onFailure { throwable ->
                prefs.edit()
                    .putString(
                        KEY_LAST_ERROR,
                        throwable.message?.ifBlank { null }
                            ?: "Android asked for approval, but Altania could not open the confirmation screen.",
                    )
                    .apply()
            }
        }
    }

    /**
     * If an install was marked in progress or a target checksum is still pending, the replacement
     * counts as this flow's success; otherwise only session and progress state is cleared, leaving
     * status, error and availability untouched.
     */
    internal fun recordPackageReplaced(context: Context) {
        val prefs = prefs(context)
        if (prefs.getBoolean(KEY_INSTALL_IN_PROGRESS, false)
                || prefs.getString(KEY_PENDING_TARGET_CHECKSUM, "").orEmpty().isNotBlank()
        ) {
            recordInstallSuccess(context)
            return
        }

        prefs.edit()
            .putBoolean(KEY_INSTALL_IN_PROGRESS, false)
            .putBoolean(KEY_PENDING_USER_ACTION_ALLOWED, false)
            .putString(KEY_PENDING_TARGET_CHECKSUM, "")
            .putInt(KEY_LAST_INSTALL_SESSION_ID, 0)
            .putLong(KEY_LAST_INSTALL_COMMITTED_AT, 0L)
            .putInt(KEY_INSTALL_PROGRESS_PERCENT, 0)
            .putString(KEY_INSTALL_PROGRESS_STAGE, "")
            .putString(KEY_INSTALL_PROGRESS_DETAIL, "")
            .apply()
    }

    /**
     * Clamps the percent to 0–100 and writes all three progress fields in one edit.
     */
    private fun updateInstallProgress(
        context: Context,
        percent: Int,
        stage: String,
        detail: String,
    ) {
        prefs(context).edit()
            .putInt(KEY_INSTALL_PROGRESS_PERCENT, percent.coerceIn(0, 100))
            .putString(KEY_INSTALL_PROGRESS_STAGE, stage)
            .putString(KEY_INSTALL_PROGRESS_DETAIL, detail)
            .apply()
    }

    /**
     * Both flags must be true; either one missing or false means auto-update is off.
     */
    private fun isAutoUpdateEnabled(prefs: android.content.SharedPreferences): Boolean = prefs.getBoolean(KEY_AUTO_UPDATE_ENABLED, false)
        && prefs.getBoolean(KEY_AUTO_UPDATE_EXPLICIT_OPT_IN, false)

    /**
     * Asks for user confirmation only on manual installs by apps that are neither device nor
     * profile owner. Example: a manual install by a device owner and any auto-install both request
     * USER_ACTION_NOT_REQUIRED.
     */
    private fun resolveUserActionRequirement(context: Context, allowUserAction: Boolean): Int {
        return if (allowUserAction && isDevicePolicyOwner(context).not()) {
            PackageInstaller.SessionParams.USER_ACTION_REQUIRED
        } else {
            PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
        }
    }

    private fun isDevicePolicyOwner(context: Context): Boolean {
        // A missing DevicePolicyManager or any exception from the owner queries counts as not an
        // owner.
        val devicePolicyManager = context.getSystemService(DevicePolicyManager::class.java) ?: return false
        return runCatching {
            devicePolicyManager.isDeviceOwnerApp(context.packageName) || devicePolicyManager.isProfileOwnerApp(context.packageName)
        }.getOrDefault(false)
    }

    /**
     * The long version code is narrowed to Int, and all version comparisons in this object use
     * that Int.
     */
    private fun currentVersionCode(context: Context): Int {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        return packageInfo.longVersionCode.toInt()
    }

    /**
     * Device-protected storage keeps these preferences readable before the user first unlocks the
     * device, so every path here shares one file.
     */
    private fun prefs(context: Context) = context.createDeviceProtectedStorageContext()
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Hashes the installed base APK at packageCodePath, caching the result by lastUpdateTime; the
     * -1 default never equals a real update time, so the first call always hashes.
     */
    private fun currentPackageChecksum(context: Context): String {
        val prefs = prefs(context)
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val lastUpdateTime = packageInfo.lastUpdateTime
        val cachedUpdateTime = prefs.getLong(KEY_LAST_LOCAL_UPDATE_TIME, -1L)
        val cachedChecksum = prefs.getString(KEY_LAST_LOCAL_CHECKSUM, "").orEmpty()
        if (cachedUpdateTime == lastUpdateTime && cachedChecksum.isNotBlank()) {
            return cachedChecksum
        }

        val digest = MessageDigest.getInstance("SHA-256")
        context.packageCodePath.let(::FileInputStream).use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val bytesRead = input.read(buffer)
                if (bytesRead < 0) {
                    break
                }
                if (bytesRead > 0) {
                    digest.update(buffer, 0, bytesRead)
                }
            }
        }
        // URL-safe, unpadded Base64, matching the encoding of the downloaded-file digest.
        val checksum = Base64.encodeToString(
            digest.digest(),
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
        )
        prefs.edit()
            .putLong(KEY_LAST_LOCAL_UPDATE_TIME, lastUpdateTime)
            .putString(KEY_LAST_LOCAL_CHECKSUM, checksum)
            .apply()
        return checksum
    }

    /**
     * Non-2xx responses and unparseable bodies throw through error(); checkForUpdates catches them
     * and stores the message as the last error.
     */
    @Throws(IOException::class)
    private fun fetchRemoteChecksum(channel: UpdateChannel): String {
        val url = URL(remoteChecksumUrl(channel))
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 10_000
            useCaches = false
            setRequestProperty("Accept", "text/plain")
        }
        try {
            val responseCode = connection.responseCode
            if (responseCode !in 200..299) {
                error("Altania could not reach the update checksum right now.")
            }
            val response = connection.inputStream.bufferedReader().use { it.readText() }
            return parseRemoteChecksum(response)?.takeIf { it.isNotBlank() } ?: run {
                error("Altania could not parse the latest build checksum.")
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Any failure here is discarded by the caller, which falls back to default metadata.
     */
    @Throws(IOException::class)
    private fun fetchRemoteVersionMetadata(): RemoteAppVersionMetadata {
        val url = URL(remoteVersionMetadataUrl())
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 10_000
            useCaches = false
            setRequestProperty("Accept", "application/json")
        }
        try {
            val responseCode = connection.responseCode
            if (responseCode !in 200..299) {
                error("Altania could not reach the latest version details right now.")
            }
            val response = connection.inputStream.bufferedReader().use { it.readText() }
            return parseRemoteVersionMetadata(response) ?: error("Altania could not parse the latest version details.")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns null when Gson throws or yields null (as for an empty body); otherwise trims name
     * and label and drops blank notes.
     */
    private fun parseRemoteVersionMetadata(response: String): RemoteAppVersionMetadata? {
        val parsedMetadata = runCatching {
            gson.fromJson(response, RemoteAppVersionMetadata::class.java)
        }.getOrNull() ?: return null

        return parsedMetadata.copy(
            name = parsedMetadata.name.trim(),
            label = parsedMetadata.label.trim(),
            notes = parsedMetadata.notes
                .map { note -> note.trim() }
                .filter { note -> note.isNotBlank() },
        )
    }

    /**
     * Formats are tried in order and the first match wins; hex values are converted and Base64
     * values normalized, so the result compares directly with locally computed digests.
     */
    private fun parseRemoteChecksum(response: String): String? {
        val trimmedResponse = response.trim()
        if (Regex("").matches(trimmedResponse)) {
            return hexChecksumToBase64Url(trimmedResponse)
        }
        if (Regex("").matches(trimmedResponse)) {
            return normalizeChecksum(trimmedResponse)
        }
        // Matches a "SHA256 base64:" line anywhere in the body.
        Regex("""SHA256 base64:\s*([A-Za-z0-9+/=_-]+)""").find(response)?.groupValues?.getOrNull(1)?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { return normalizeChecksum(it) }

        // Matches a "SHA256 hex:" line and converts its digits to the Base64 form.
        val hexLine = Regex("""SHA256 hex:\s*([A-Fa-f0-9]+)""").find(response)?.groupValues?.getOrNull(1)?.trim().orEmpty()
        if (hexLine.isNotBlank()) {
            return hexChecksumToBase64Url(hexLine)
        }

        val bareHexLine = Regex("", RegexOption.IGNORE_CASE)
            .find(response)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            .orEmpty()
        if (bareHexLine.isNotBlank()) {
            return hexChecksumToBase64Url(bareHexLine)
        }

        // Last fallback: a case-insensitive "SHA-256 (base64):" or "SHA-256 (URL-safe base64):"
        // line; null when nothing matched.
        return Regex("""SHA-256\s*\((?:URL-safe\s+)?base64\):\s*([A-Za-z0-9+/=_-]+)""", RegexOption.IGNORE_CASE)
            .find(response)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { normalizeChecksum(it) }
    }

    /**
     * Maps the standard Base64 alphabet onto the URL-safe one: "ab+/" becomes "ab-_".
     */
    private fun normalizeChecksum(value: String): String = value.trim()
        .trimEnd(*charArrayOf())
        .replace('+', '-')
        .replace('/', '_')

    /**
     * Reads two hex digits per byte, so an odd trailing digit is dropped and a non-hex pair throws
     * NumberFormatException. Example: "0aff" gives bytes 0x0A, 0xFF, encoded as "Cv8".
     */
    private fun hexChecksumToBase64Url(hexLine: String): String {
        val rawBytes = ByteArray(hexLine.length / 2) { index ->
            val start = index * 2
            hexLine.substring(start, start + 2).toInt(16).toByte()
        }
        return Base64.encodeToString(
            rawBytes,
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
        )
    }

    /**
     * Longer read timeout than the checksum requests, since this stream carries the whole APK.
     */
    @Throws(IOException::class)
    private fun openDownloadConnection(channel: UpdateChannel): HttpURLConnection {
        val url = URL(remoteApkUrl(channel))
        return (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 120_000
            useCaches = false
        }
    }

    /**
     * The base from backendBaseUrl is trimmed and joined with "/downloads/" and the channel's APK
     * file name.
     */
    private fun remoteApkUrl(channel: UpdateChannel): String {
        return backendBaseUrl("https://updates.example/")
            .trim()
            .trimEnd(*charArrayOf()) + "/downloads/" + channel.apkFileName
    }

    /**
     * Same base and "/downloads/" path as the APK, with the channel's checksum file name.
     */
    private fun remoteChecksumUrl(channel: UpdateChannel): String {
        return backendBaseUrl("https://updates.example/")
            .trim()
            .trimEnd(*charArrayOf()) + "/downloads/" + channel.checksumFileName
    }

    /**
     * Version metadata is shared by all channels and lives directly under the base, not under
     * downloads.
     */
    private fun remoteVersionMetadataUrl(): String {
        return backendBaseUrl("https://updates.example/")
            .trim()
            .trimEnd(*charArrayOf()) + "/" + VERSION_METADATA_FILENAME
    }

    /**
     * Stored as a JSON array of trimmed, non-blank notes; decodeReleaseNotes reverses this.
     */
    private fun encodeReleaseNotes(notes: List<String>): String {
        return gson.toJson(
            notes
                .map { note -> note.trim() }
                .filter { note -> note.isNotBlank() },
        )
    }

    /**
     * Null, blank or malformed stored values all yield an empty list instead of throwing.
     */
    private fun decodeReleaseNotes(rawValue: String?): List<String> {
        if (rawValue.isNullOrBlank()) {
            return emptyList()
        }
        return runCatching {
            gson.fromJson(rawValue, Array<String>::class.java)
                ?.asList()
                ?.map { note -> note.trim() }
                ?.filter { note -> note.isNotBlank() }
                .orEmpty()
        }.getOrDefault(emptyList())
    }

    /**
     * Any digest that matches neither constant selects CHILD_RELEASE.
     */
    private fun currentUpdateChannel(context: Context): UpdateChannel {
        return when (currentSigningDigest(context)) {
            RELEASE_APP_SIGNING_SHA256_HEX -> UpdateChannel.PARENT_RELEASE
            DEBUG_APP_SIGNING_SHA256_HEX -> UpdateChannel.DEBUG
            else -> UpdateChannel.CHILD_RELEASE
        }
    }

    /**
     * Digests only the first apkContentsSigners certificate; returns an empty string when signing
     * info or signers are missing.
     */
    private fun currentSigningDigest(context: Context): String {
        val packageInfo: PackageInfo = context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()),
        )
        val signingInfo = packageInfo.signingInfo
        val signers = signingInfo?.apkContentsSigners
        val cert = signers?.firstOrNull() ?: return ""
        val digest = MessageDigest.getInstance("SHA-256").digest(cert.toByteArray())
        return digest.joinToString(separator = "") { byte -> "".format(byte.toInt() and 0xff) }
    }

    /**
     * A failed lookup yields null and so counts as not installed from Play.
     */
    private fun isPlayStoreInstall(context: Context): Boolean {
        val installerPackage = runCatching {
            context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
        }.getOrNull()
        return installerPackage == PLAY_STORE_PACKAGE
    }
}
