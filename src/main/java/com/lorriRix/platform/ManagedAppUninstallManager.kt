package com.lorriRix.platform

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Checks and runs silent uninstalls of other apps. An uninstall is attempted only when inspect
 * allows it, and each call waits at most UNINSTALL_TIMEOUT_MS for Android's status broadcast.
 */
object ManagedAppUninstallManager {
    private const val UNINSTALL_TIMEOUT_MS = 20_000L

    fun canOfferUninstall(
        context: Context,
        packageName: String,
        isSystemAppHint: Boolean = false,
    ): Boolean = inspect(
        context = context,
        packageName = packageName,
        isSystemAppHint = isSystemAppHint,
    ).allowed

    fun inspect(
        context: Context,
        packageName: String,
        isSystemAppHint: Boolean = false,
    ): ManagedAppUninstallAvailability {
        // Whitespace-only input is treated the same as an empty package name.
        val trimmedPackageName = packageName.trim()
        if (trimmedPackageName.isBlank()) {
            return ManagedAppUninstallAvailability(
                allowed = false,
                message = "Choose an app to uninstall.",
            )
        }
        // The comparison ignores case, so a differently cased spelling of this app's own package
        // is still refused.
        if (trimmedPackageName.equals(context.packageName, ignoreCase = true)) {
            return ManagedAppUninstallAvailability(
                allowed = false,
                message = "Altania cannot remove itself from the app lanes screen.",
            )
        }
        if (
            isHiddenCoreInfrastructurePackage(trimmedPackageName) ||
            isChildRestrictedPackage(trimmedPackageName)
        ) {
            return ManagedAppUninstallAvailability(
                allowed = false,
                message = "Altania keeps this protected Android package in place because removing it would weaken the child lock-down.",
            )
        }
        // A true hint refuses without a lookup. A package that cannot be found reads as not-system
        // here, so it falls through to the installed check below.
        if (isSystemAppHint || isInstalledSystemApp(context, trimmedPackageName)) {
            return ManagedAppUninstallAvailability(
                allowed = false,
                message = "Android treats this as a system app, so Altania does not offer uninstall here.",
            )
        }
        if (!isPackageInstalled(context, trimmedPackageName)) {
            return ManagedAppUninstallAvailability(
                allowed = false,
                message = "That app is not installed on the child tablet anymore.",
            )
        }
        // Uninstalling without a user prompt needs device-owner rights. Any other setup is refused
        // before the installer is ever called.
        val devicePolicyManager = context.getSystemService(DevicePolicyManager::class.java)
        return if (devicePolicyManager != null && devicePolicyManager.isDeviceOwnerApp(context.packageName)) {
            ManagedAppUninstallAvailability(allowed = true)
        } else {
            ManagedAppUninstallAvailability(
                allowed = false,
                message = "App uninstall from the dashboard only works on child tablets installed through the QR managed path.",
            )
        }
    }

    suspend fun uninstallPackage(
        context: Context,
        packageName: String,
        appLabel: String,
        isSystemAppHint: Boolean = false,
    ): ManagedAppUninstallResult {
        val trimmedPackageName = packageName.trim()
        // The package name stands in as the label in user-facing messages when no label is given.
        val trimmedLabel = appLabel.trim().ifBlank { trimmedPackageName }
        val availability = inspect(
            context = context,
            packageName = trimmedPackageName,
            isSystemAppHint = isSystemAppHint,
        )
        if (!availability.allowed) {
            return ManagedAppUninstallResult(
                success = false,
                status = "blocked",
                message = availability.message.ifBlank {
                    "Altania cannot uninstall $trimmedLabel from this tablet."
                },
            )
        }

        // A null from withTimeoutOrNull means no status arrived within 20 000 ms. The cancellation
        // that follows runs the invokeOnCancellation cleanup.
        return withContext(Dispatchers.IO) {
            withTimeoutOrNull(UNINSTALL_TIMEOUT_MS) {
                suspendCancellableCoroutine { continuation ->
                    val action = "${context.packageName}.ACTION_MANAGED_APP_UNINSTALL_STATUS.${UUID.randomUUID()}"
                    val statusIntent = Intent(action).setPackage(context.packageName)
                    // Mutable so the package installer can attach the status extras.
                    val pendingIntent = PendingIntent.getBroadcast(
                        context,
                        action.hashCode(),
                        statusIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                    )
                    // This receiver handles only one result: it unregisters itself and cancels the
                    // intent first. A result that arrives after a timeout or cancellation is then
                    // dropped by the isActive check.
                    val receiver = object : BroadcastReceiver() {
                        override fun onReceive(receiverContext: Context?, intent: Intent?) {
                            unregisterReceiverSafely(context, this)
                            pendingIntent.cancel()
                            if (!continuation.isActive) {
                                return
                            }
                            // A missing intent or missing status extra counts as a failure.
                            val statusCode = intent?.getIntExtra(
                                PackageInstaller.EXTRA_STATUS,
                                PackageInstaller.STATUS_FAILURE,
                            ) ?: PackageInstaller.STATUS_FAILURE
                            val message = intent?.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
                            when (statusCode) {
                                PackageInstaller.STATUS_SUCCESS -> continuation.resume(
                                    ManagedAppUninstallResult(
                                        success = true,
                                        status = "completed",
                                        message = "$trimmedLabel was removed from this tablet.",
                                    ),
                                )

                                // The confirmation activity Android offers is not launched, so
                                // this case is reported as unsuccessful.
                                PackageInstaller.STATUS_PENDING_USER_ACTION -> continuation.resume(
                                    ManagedAppUninstallResult(
                                        success = false,
                                        status = "interactive_required",
                                        message = "Android still requires a visible confirmation flow before $trimmedLabel can be removed.",
                                    ),
                                )

                                else -> continuation.resume(
                                    ManagedAppUninstallResult(
                                        success = false,
                                        status = "failed",
                                        message = friendlyFailureMessage(
                                            appLabel = trimmedLabel,
                                            status = statusCode,
                                            statusMessage = message,
                                        ),
                                    ),
                                )
                            }
                        }
                    }

                    // The receiver is registered before uninstall starts, so a fast status
                    // broadcast cannot be missed.
                    registerReceiver(
                        context = context,
                        receiver = receiver,
                        filter = IntentFilter(action),
                    )

                    continuation.invokeOnCancellation {
                        unregisterReceiverSafely(context, receiver)
                        pendingIntent.cancel()
                    }

                    try {
                        context.packageManager.packageInstaller.uninstall(
                            trimmedPackageName,
                            pendingIntent.intentSender,
                        )
                    } catch (error: Throwable) {
                        // If the installer throws before a status is sent, the same cleanup runs
                        // here and the error text becomes the result.
                        unregisterReceiverSafely(context, receiver)
                        pendingIntent.cancel()
                        if (continuation.isActive) {
                            continuation.resume(
                                ManagedAppUninstallResult(
                                    success = false,
                                    status = "failed",
                                    message = error.message.orEmpty().ifBlank {
                                        "Android could not start the uninstall for $trimmedLabel."
                                    },
                                ),
                            )
                        }
                    }
                }
            } ?: ManagedAppUninstallResult(
                success = false,
                status = "timeout",
                message = "Android did not confirm the uninstall for $trimmedLabel in time.",
            )
        }
    }

    @Suppress("DEPRECATION")
    private fun isPackageInstalled(context: Context, packageName: String): Boolean {
        // PackageInfoFlags exists only from API 33. On older devices the first call throws, and
        // the int-flag overload is tried. Not found on both paths gives false.
        return runCatching {
            context.packageManager.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(0L),
            )
            true
        }.getOrElse {
            runCatching {
                context.packageManager.getPackageInfo(packageName, 0)
                true
            }.getOrDefault(false)
        }
    }

    /**
     * A preinstalled app that has been updated carries FLAG_UPDATED_SYSTEM_APP and is still
     * treated as a system app.
     */
    @Suppress("DEPRECATION")
    private fun isInstalledSystemApp(context: Context, packageName: String): Boolean {
        return runCatching {
            val applicationInfo = context.packageManager.getApplicationInfo(
                packageName,
                PackageManager.ApplicationInfoFlags.of(0L),
            )
            (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0 ||
                (applicationInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
        }.getOrElse {
            runCatching {
                val applicationInfo = context.packageManager.getApplicationInfo(packageName, 0)
                (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0 ||
                    (applicationInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
            }.getOrDefault(false)
        }
    }

    private fun friendlyFailureMessage(
        appLabel: String,
        status: Int,
        statusMessage: String,
    ): String {
        // Known installer error codes get fixed wording. Any other text is passed through
        // unchanged, and the numeric status is shown only when no text came back.
        return when {
            statusMessage.contains("DELETE_FAILED_DEVICE_POLICY_MANAGER", ignoreCase = true) ||
                statusMessage.contains("blocked by admin", ignoreCase = true) ->
                "$appLabel is still protected by the managed child setup, so Android refused to remove it."

            statusMessage.contains("DELETE_FAILED_INTERNAL_ERROR", ignoreCase = true) ->
                "Android reported an internal uninstall error while removing $appLabel."

            statusMessage.isNotBlank() -> statusMessage
            else -> "Android returned uninstall status $status while removing $appLabel."
        }
    }

    private fun registerReceiver(
        context: Context,
        receiver: BroadcastReceiver,
        filter: IntentFilter,
    ) {
        // Not exported, so other apps cannot fake a status. The installer still gets through
        // because it fires this app's own PendingIntent.
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    }

    private fun unregisterReceiverSafely(context: Context, receiver: BroadcastReceiver) {
        // Several paths may unregister the same receiver. The exception from a repeated unregister
        // is ignored.
        runCatching { context.unregisterReceiver(receiver) }
    }
}
