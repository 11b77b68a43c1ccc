/*
 * Receives two broadcasts: the app's own package-replaced event, and PackageInstaller session
 * callbacks that use ACTION_INSTALL_STATUS. Each outcome is recorded through
 * AltaniaAppUpdateManager: a replacement, a successful install, a pending user confirmation with
 * its intent, or a failure with a readable message. Intents with any other action, or a null
 * intent, are ignored.
 */
package com.altania.updates

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

class AltaniaAppUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A replacement is recorded and handling returns at once, because this broadcast carries
        // no install status to parse.
        if (intent?.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            AltaniaAppUpdateManager.recordPackageReplaced(context)
            return
        }
        if (intent?.action != ACTION_INSTALL_STATUS) {
            return
        }

        // A missing status defaults to STATUS_FAILURE, so the intent reaches the failure branch. A
        // missing message becomes an empty string.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
        Log.i(TAG, "Update callback status=$status message=$message")

        when (status) {
            PackageInstaller.STATUS_SUCCESS -> AltaniaAppUpdateManager.recordInstallSuccess(context)
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The confirmation intent may be null and is passed on unchanged.
                val confirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                AltaniaAppUpdateManager.handlePendingUserAction(context, confirmIntent, message)
            }
            else -> {
                val failureMessage =
                    when {
                        // Signature-mismatch messages are replaced with a fixed explanation. Any
                        // other non-blank message is kept as it is. An empty message yields a
                        // generic text with the code, so status 1 gives "Android returned install
                        // status 1."
                        message.contains("signatures do not match", ignoreCase = true) ||
                            message.contains("INSTALL_FAILED_UPDATE_INCOMPATIBLE", ignoreCase = true) ->
                            "This update was signed with a different key than the app already installed on the tablet. Altania can only update from the same signing channel."
                        message.isNotBlank() -> message
                        else -> "Android returned install status $status."
                    }
                AltaniaAppUpdateManager.recordInstallFailure(context, failureMessage)
            }
        }
    }

    companion object {
        /**
         * Only install callbacks sent with this exact action string are parsed.
         */
        const val ACTION_INSTALL_STATUS = "com.altania.action.APP_UPDATE_STATUS"
        private const val TAG = "AltaniaAppUpdateReceiver"
    }
}
