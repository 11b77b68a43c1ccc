/*
 * Lists the apps a user can open, with optional icon previews. It queries launcher and TV launcher
 * activities first, then the default handlers for camera, settings and two alarm intents. Results
 * go into one insertion-ordered map keyed by package name, where the first entry for a package
 * wins. It then drops this app and packages flagged by isHiddenCoreInfrastructurePackage, and
 * sorts the rest by lowercase label.
 */
package com.lorriRix.platform

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.provider.AlarmClock
import android.provider.MediaStore
import android.util.Base64
import androidx.core.graphics.drawable.toBitmap
import com.lorriRix.model.InstalledApp
import java.io.ByteArrayOutputStream

object InstalledAppScanner {

    fun scan(context: Context, includeIconPreviews: Boolean = false): List<InstalledApp> {
        val packageManager = context.packageManager
        // Because putIfAbsent keeps the first entry, launcher results take precedence. For
        // example, a camera app with a launcher icon keeps its launcher label and icon instead of
        // the one from the camera intent.
        val resolvedApps = linkedMapOf<String, InstalledApp>()

        collectLaunchableApps(
            packageManager = packageManager,
            target = resolvedApps,
            intent = Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
            },
            includeIconPreviews = includeIconPreviews
        )

        collectLaunchableApps(
            packageManager = packageManager,
            target = resolvedApps,
            intent = Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
            },
            includeIconPreviews = includeIconPreviews
        )

        collectSpecialIntentApp(
            packageManager = packageManager,
            target = resolvedApps,
            intent = Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA),
            includeIconPreviews = includeIconPreviews
        )

        collectSpecialIntentApp(
            packageManager = packageManager,
            target = resolvedApps,
            intent = Intent(android.provider.Settings.ACTION_SETTINGS),
            includeIconPreviews = includeIconPreviews
        )

        collectSpecialIntentApp(
            packageManager = packageManager,
            target = resolvedApps,
            intent = Intent(AlarmClock.ACTION_SHOW_ALARMS),
            includeIconPreviews = includeIconPreviews
        )

        collectSpecialIntentApp(
            packageManager = packageManager,
            target = resolvedApps,
            intent = Intent(AlarmClock.ACTION_SET_ALARM),
            includeIconPreviews = includeIconPreviews
        )

        return resolvedApps.values
            .filterNot { it.packageName == context.packageName }
            .filterNot { isHiddenCoreInfrastructurePackage(it.packageName) }
            .distinctBy { it.packageName }
            .sortedBy { it.label.lowercase() }
            .toList()
    }

    private fun collectLaunchableApps(
        packageManager: PackageManager,
        target: MutableMap<String, InstalledApp>,
        intent: Intent,
        includeIconPreviews: Boolean
    ) {
        // MATCH_DISABLED_COMPONENTS also returns activities that are currently disabled.
        val activities = packageManager.queryIntentActivities(
            intent,
            PackageManager.MATCH_DISABLED_COMPONENTS
        )

        activities.forEach { resolveInfo ->
            val appInfo = resolveInfo.activityInfo?.applicationInfo ?: return@forEach
            val app = InstalledApp(
                packageName = appInfo.packageName,
                label = resolveInfo.loadLabel(packageManager)?.toString().orEmpty().ifBlank {
                    packageManager.getApplicationLabel(appInfo)?.toString().orEmpty().ifBlank {
                        appInfo.packageName
                    }
                },
                iconBase64 = if (includeIconPreviews) {
                    encodeIconPreview(resolveInfo.loadIcon(packageManager))
                } else {
                    ""
                },
                isSystemApp = appInfo.isSystemApp()
            )
            // A package already present from an earlier intent is left unchanged.
            target.putIfAbsent(app.packageName, app)
        }
    }

    private fun collectSpecialIntentApp(
        packageManager: PackageManager,
        target: MutableMap<String, InstalledApp>,
        intent: Intent,
        includeIconPreviews: Boolean
    ) {
        // MATCH_DEFAULT_ONLY returns the single best handler. When several apps handle the intent
        // and none is set as default, the result can be the system chooser rather than an app.
        val resolveInfo = packageManager.resolveActivity(
            intent,
            PackageManager.MATCH_DEFAULT_ONLY
        ) ?: return
        // Returns without adding anything when there is no handler or no application info.
        val appInfo = resolveInfo.activityInfo?.applicationInfo ?: return
        val app = InstalledApp(
            packageName = appInfo.packageName,
            label = resolveInfo.loadLabel(packageManager)?.toString().orEmpty().ifBlank {
                packageManager.getApplicationLabel(appInfo)?.toString().orEmpty().ifBlank {
                    appInfo.packageName
                }
            },
            iconBase64 = if (includeIconPreviews) {
                encodeIconPreview(resolveInfo.loadIcon(packageManager))
            } else {
                ""
            },
            isSystemApp = appInfo.isSystemApp()
        )
        target.putIfAbsent(app.packageName, app)
    }

    /**
     * Renders the drawable at 48x48 ARGB_8888, compresses it as lossy WebP at quality 70, and
     * Base64-encodes it without line breaks. A null drawable or any failure during conversion
     * yields an empty string.
     */
    private fun encodeIconPreview(drawable: Drawable?): String {
        if (drawable == null) return ""
        return runCatching {
            val bitmap = drawable.toBitmap(width = 48, height = 48, config = Bitmap.Config.ARGB_8888)
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSY, 70, stream)
            Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
        }.getOrDefault("")
    }

    private fun ApplicationInfo.isSystemApp(): Boolean {
        // Both preinstalled system apps and updated system apps count as system apps.
        return (flags and ApplicationInfo.FLAG_SYSTEM) != 0 ||
            (flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
    }
}
