package com.google.android.gms.internal.amapi

import android.util.Log

/**
 * A small shim over the underlying implementation of logging in order to provide consistent tags in
 * logs for the entire Android SDK.
 */
internal class TaggedLogger(private val prefix: String, private val tag: String = "amapi") {
    /**
     * Every level checks isLoggable for the one tag first, so a disabled level skips building the
     * "[prefix] message" string.
     */
    fun logDebug(message: String) {
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, "[$prefix] $message")
        }
    }

    fun logInfo(message: String) {
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, "[$prefix] $message")
        }
    }

    // Always logs the same fixed text; [message] is not used.
    fun logSuppressed(message: String, e: Throwable) {
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, "[$prefix] Suppressing exception thrown by dpcMigrationListener", e)
        }
    }

    fun logWarning(message: String) {
        if (!Log.isLoggable(tag, Log.WARN)) {
            return
        }
        Log.w(tag, "[$prefix] $message")
    }

  /**
   * Like logWarning, but also passes the throwable so its stack trace is logged.
   */
  fun logWarningWithCause(message: String, e: Throwable) {
    if (!Log.isLoggable(tag, Log.WARN)) {
      return
    }
    Log.w(tag, "[$prefix] $message", e)
  }
}
