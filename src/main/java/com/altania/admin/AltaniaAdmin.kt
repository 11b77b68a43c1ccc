/*
 * Collects the app's admin identifiers: constant class names, a fixed package, and "package/class"
 * strings derived from them, which the provisioning and adb helpers use. component and
 * parentLauncherComponent instead build ComponentName values from the running context.
 */
package com.altania.admin

import android.content.ComponentName
import android.content.Context
import com.altania.DeviceAdminReceiver

object AltaniaAdmin {
    const val PARENT_LAUNCHER_ALIAS = "com.altania.ui.ParentLauncherAlias"
    const val DEVICE_ADMIN_CLASS_NAME = "com.altania.DeviceAdminReceiver"
    const val MAIN_ACTIVITY_CLASS_NAME = "com.altania.MainActivity"

    /**
     * This is fixed rather than read from context. Example component:
     * "family.altania.app/com.altania.DeviceAdminReceiver".
     */
    val packageName: String
        get() = "family.altania.app"

    val deviceAdminComponent: String
        get() = "$packageName/$DEVICE_ADMIN_CLASS_NAME"

    val mainActivityComponent: String
        get() = "$packageName/$MAIN_ACTIVITY_CLASS_NAME"

    fun component(context: Context): ComponentName {
        return ComponentName(context, DeviceAdminReceiver::class.java)
    }

    fun parentLauncherComponent(context: Context): ComponentName {
        // The alias is paired with the runtime package name, not with the fixed packageName above.
        return ComponentName(context.packageName, PARENT_LAUNCHER_ALIAS)
    }
}
