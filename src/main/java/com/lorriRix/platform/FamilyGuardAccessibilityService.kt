/*
 * Forwards accessibility events to the application's policy manager. A window-state change reports
 * a new foreground app, and any other event reports an interaction with that package. Events with
 * a blank or missing package are dropped. The connected service sits in a volatile static, so
 * performGlobalHomeAction sees it from any thread and returns false while none is connected.
 */
package com.lorriRix.platform

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import com.lorriRix.AltaniaApplication

/**
 * Tells the policy manager which app is in the foreground and when the child interacts with it, and
 * lets the policy manager press HOME.
 */
class FamilyGuardAccessibilityService : AccessibilityService() {
    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        val packageName = event?.packageName?.toString()?.takeIf { it.isNotBlank() } ?: return
        val policyManager = (application as? AltaniaApplication)?.policyManager ?: return
        when (event.eventType) {
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> policyManager.onForegroundAppChanged(packageName)
            else -> policyManager.onInteraction(packageName)
        }
    }

    override fun onInterrupt() = Unit

    override fun onDestroy() {
        // Cleared only when this is the stored instance, so a newer connection stays set.
        if (instance === this) instance = null
        super.onDestroy()
    }

    companion object {
        @Volatile
        private var instance: FamilyGuardAccessibilityService? = null

        fun performGlobalHomeAction(): Boolean = instance?.performGlobalAction(GLOBAL_ACTION_HOME) == true
    }
}
