/*
 * A short-lived started service. start() sends a reason string; onStartCommand records it, then
 * uses the application's repository to refresh protection state from HardeningInspector and
 * reassert policies, and finally stops itself.
 */
package com.altania.security

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.altania.diagnostics.AltaniaDiagnosticsReporter
import com.lorriRix.AltaniaApplication
import com.lorriRix.platform.HardeningInspector

/**
 * Recovers the child shell when its protection changed: reports the recovery, reads the hardening layers
 * again and reasserts the device-owner policies.
 */
class AltaniaWatchdogService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing reason becomes an empty string, so the policy tag is then just "watchdog:".
        val reason = intent?.getStringExtra(EXTRA_REASON).orEmpty()
        AltaniaDiagnosticsReporter.recordWatchdogRecovery(this, reason)
        (application as? AltaniaApplication)?.repository?.let { repository ->
            repository.refreshProtectionState(HardeningInspector.inspect(this))
            repository.reassertDeviceOwnerPolicies("watchdog:$reason")
        }
        // stopSelf(startId) stops the service only if no newer start request has arrived, so
        // overlapping starts each finish their work.
        stopSelf(startId)
        // NOT_STICKY: if the process is killed, the system does not restart the service without a
        // new start call.
        return START_NOT_STICKY
    }

    /**
     * Only started use is supported; binding always gives null.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val EXTRA_REASON = "com.altania.security.extra.WATCHDOG_REASON"

        fun start(context: Context, reason: String) {
            context.startService(Intent(context, AltaniaWatchdogService::class.java).putExtra(EXTRA_REASON, reason))
        }
    }
}
