// Stand-in for Firebase Installations (its server can't be had here): this install's id, made once at random and
// kept in the app's own preferences, so the same id comes back until the app's data is cleared. Only the members
// that the app calls are here.
package com.google.firebase.installations

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom

class FirebaseInstallations private constructor() {
    /** The install's id: 16 random bytes in lowercase hex. */
    val id: Task<String>
        get() = synchronized(this) {
            val context = currentApplication()
                ?: return Tasks.forException(IllegalStateException("Firebase Installations needs the app to be running."))
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val stored = prefs.getString(KEY_ID, null)
            if (!stored.isNullOrBlank()) return Tasks.forResult(stored)
            // Firebase Installations ids are instead 22 URL-safe base64 characters.
            val made = ByteArray(16).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
            prefs.edit().putString(KEY_ID, made).commit()
            Tasks.forResult(made)
        }

    companion object {
        private const val PREFS_NAME = "firebase_installations_stand_in"
        private const val KEY_ID = "installation_id"
        private val instance = FirebaseInstallations()

        @JvmStatic
        fun getInstance(): FirebaseInstallations = instance

        // The real library takes the app from FirebaseApp; without a Firebase project the stand-in asks Android.
        private fun currentApplication(): Context? = runCatching {
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
        }.getOrNull()
    }
}
