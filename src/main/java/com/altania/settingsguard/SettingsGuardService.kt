/*
 * Launches SettingsGuardActivity with a target package, label and reason, and opens a target app
 * or the system settings screen. The three EXTRA_ constants are the keys under which requestAccess
 * puts those values on the intent. requestAccess and openTargetSettings share no state and need no
 * call order.
 */
package com.altania.settingsguard

import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.lorriRix.platform.isSettingsGuardPackage

object SettingsGuardService {
    const val EXTRA_TARGET_PACKAGE = "package_name"
    const val EXTRA_TARGET_LABEL = "label"
    const val EXTRA_REASON = "reason"

    fun isGuardedPackage(packageName: String): Boolean = isSettingsGuardPackage(packageName)

    fun requestAccess(
        context: Context,
        packageName: String,
        label: String,
        reason: String
    ) {
        // NEW_TASK lets a non-Activity context start the activity. CLEAR_TOP with SINGLE_TOP
        // reuses an instance already on top of its task instead of stacking a second copy, so
        // repeated requests land on one screen.
        context.startActivity(
            Intent(context, SettingsGuardActivity::class.java)
                .putExtra(EXTRA_TARGET_PACKAGE, packageName)
                .putExtra(EXTRA_TARGET_LABEL, label)
                .putExtra(EXTRA_REASON, reason)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
        )
    }

    fun openTargetSettings(context: Context, packageName: String) {
        val intent =
            if (packageName.isBlank() || packageName == "com.android.settings") {
                Intent(Settings.ACTION_SETTINGS)
            } else {
                context.packageManager.getLaunchIntentForPackage(packageName)
                    ?: Intent(Settings.ACTION_SETTINGS)
            }
        // NEW_TASK is added because the context may be a service or application context.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
