package com.lorriRix.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

/**
 * On dispose, puts back the orientation saved before the change. A null activity makes disposal do
 * nothing.
 */
class ChildDeviceScreenOrientationDisposable(
    private val activity: Activity?,
    private val previousOrientation: Int,
) : DisposableEffectResult {
    override fun dispose() {
        // Restore the previous orientation only while the forced landscape is still in effect.
        if (activity != null && activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            activity.requestedOrientation = previousOrientation
        }
    }
}
