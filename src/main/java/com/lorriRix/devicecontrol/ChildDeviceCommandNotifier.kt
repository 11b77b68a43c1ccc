/*
 * Posts high-priority notifications on a single channel for two events: a Find Me alert naming the
 * child, and a notice that a screenshot, camera or other request needs approval on the tablet.
 * Both public methods first ensure the channel exists and then hand their text to notify. notify
 * returns without posting unless the POST_NOTIFICATIONS check reports granted. Each kind of notice
 * uses a fixed id, so a repeat replaces the one already shown instead of stacking. Camera requests
 * also get an action button that opens the first camera activity found on the device.
 */
package com.lorriRix.devicecontrol

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.Locale

object ChildDeviceCommandNotifier {
    /**
     * ensureChannel registers this id and the builder in notify posts to it, so both must use the
     * same value.
     */
    private const val CHANNEL_ID = "altania_child_device_control"
    /**
     * Fixed ids mean a second Find Me or request notice replaces the earlier one.
     */
    private const val FIND_ME_NOTIFICATION_ID = 3201
    /**
     * This value also serves as the request code of the camera PendingIntent.
     */
    private const val REQUEST_NOTIFICATION_ID = 3202

    fun showFindMeActive(
        context: Context,
        childName: String,
    ) {
        ensureChannel(context)
        // A blank childName falls back to "This tablet", so "" gives "This tablet is playing the
        // parent Find Me sound."
        notify(
            context = context,
            notificationId = FIND_ME_NOTIFICATION_ID,
            title = "Altania Find Me is ringing",
            body = "${childName.ifBlank { "This tablet" }} is playing the parent Find Me sound.",
        )
    }

    fun showManualCaptureFallback(
        context: Context,
        requestType: String,
    ) {
        ensureChannel(context)
        // Lowercasing with Locale.ROOT lets "SCREENSHOT_REQUEST" match the branches below,
        // independent of the device language.
        val normalizedType = requestType.lowercase(Locale.ROOT)
        // Any type other than the two known ones gets the generic title and body.
        val title =
            when (normalizedType) {
                "screenshot_request" -> "Screenshot request needs approval"
                "camera_shot_request" -> "Camera request needs approval"
                else -> "Parent request needs approval"
            }
        val body =
            when (normalizedType) {
                "screenshot_request" ->
                    "Android 14+ requires a foreground screen-share approval before a screenshot can be captured."
                "camera_shot_request" ->
                    "Android 14+ requires a foreground camera flow. Silent background capture is blocked."
                else -> "Android requires approval on the tablet before this request can continue."
            }
        // Only camera requests get an action. If no camera activity resolves, the intent is null
        // and notify leaves the button off.
        notify(
            context = context,
            notificationId = REQUEST_NOTIFICATION_ID,
            title = title,
            body = body,
            actionLabel = if (normalizedType == "camera_shot_request") "Open camera" else null,
            actionIntent =
                if (normalizedType == "camera_shot_request") {
                    buildCameraPendingIntent(context)
                } else {
                    null
                },
        )
    }

    private fun ensureChannel(context: Context) {
        // A null manager skips channel creation through the safe call below.
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel =
            NotificationChannel(
                CHANNEL_ID,
                "Child device control",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Parent-triggered child tablet actions and capture fallback notices."
                setShowBadge(false)
            }
        manager?.createNotificationChannel(channel)
    }

    private fun notify(
        context: Context,
        notificationId: Int,
        title: String,
        body: String,
        actionLabel: String? = null,
        actionIntent: PendingIntent? = null,
    ) {
        // Without the grant nothing is posted and callers get no signal.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val builder =
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)

        // Both a non-blank label and a non-null intent are required for the button.
        if (!actionLabel.isNullOrBlank() && actionIntent != null) {
            builder.addAction(0, actionLabel, actionIntent)
        }

        NotificationManagerCompat.from(context).notify(notificationId, builder.build())
    }

    private fun buildCameraPendingIntent(context: Context): PendingIntent? {
        // The still-image camera intent is tried before the capture intent. The first one that
        // resolves to an activity is used, and if neither resolves the method returns null.
        val cameraIntent =
            listOf(
                Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA),
                Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ).firstOrNull { intent ->
                context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null
            }?.apply {
                // NEW_TASK is needed because the activity is launched from a notification, outside
                // any existing activity task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            } ?: return null
        // FLAG_UPDATE_CURRENT refreshes a matching earlier PendingIntent, and FLAG_IMMUTABLE sets
        // the mutability that newer Android versions require.
        return PendingIntent.getActivity(
            context,
            REQUEST_NOTIFICATION_ID,
            cameraIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
