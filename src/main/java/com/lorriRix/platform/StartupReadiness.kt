package com.lorriRix.platform

import android.content.Context
import android.os.UserManager

/**
 * Small Direct Boot readiness helpers.
 */
object StartupReadiness {
    /**
     * Whether the user is unlocked; treated as unlocked when UserManager is unavailable.
     */
    fun isUserUnlocked(context: Context): Boolean =
        context.getSystemService(UserManager::class.java)?.isUserUnlocked ?: true

    /**
     * Device-protected storage context of the application, falling back to the application
     * context itself.
     */
    fun storageContext(context: Context): Context {
        // Device-protected storage is readable before first unlock, so Direct Boot code can use
        // it; a null result falls back to the application context.
        val appContext = context.applicationContext
        return appContext.createDeviceProtectedStorageContext() ?: appContext
    }
}
