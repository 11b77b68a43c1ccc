/*
 * Handles one migration-attempt callback. When the attempt's state is MIGRATING, it may first
 * remove Wi-Fi networks, then transfers device ownership from the attempt's admin component to a
 * fixed receiver, and only then notifies the DpcMigrationListener. A flow logger is created for
 * each attempt, and every stage reports an ATTEMPT_CHANGED event through it, tagged with the WIRE
 * or PUBLIC API layer. A fatal Wi-Fi removal failure or a failed ownership transfer logs a failure
 * event and throws zzasx, so the listener is never reached; exceptions from the listener itself
 * are swallowed. On success the events run in this order: WIRE pending, PUBLIC pending, PUBLIC
 * success, WIRE success.
 */
package com.google.android.gms.internal.amapi

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.net.wifi.WifiManager

import androidx.core.content.ContextCompat

import com.google.android.managementapi.dpcmigration.DpcMigrationListener
import com.google.android.managementapi.dpcmigration.model.DpcMigrationAttempt

/**
 * Ownership transfer needs the DevicePolicyManager, which is resolved once at construction.
 * wifiManager may be null and is only required when Wi-Fi removal actually runs.
 */
internal class DpcMigrationListenerService(
    applicationContext: Context,
    private val listener: DpcMigrationListener,
    private val wifiManager: WifiManager?,
    private val firelogFlowLoggerFactory: zzaai,
) : zztk() {

    private val context = applicationContext
    /**
     * Null when the system service cannot be obtained. The MIGRATING path then skips Wi-Fi removal
     * entirely and fails at the transfer step.
     */
    private val devicePolicyManager: DevicePolicyManager? =
        ContextCompat.getSystemService<DevicePolicyManager>(
            applicationContext,
            DevicePolicyManager::class.java,
        )
    /**
     * This app's own package, passed to zzzx.zza, whose result decides whether Wi-Fi removal runs.
     */
    private val packageName = applicationContext.getPackageName()

    override suspend fun zza(
        migrationAttempt: zzty
    ): zzua {
        val flowData = migrationAttempt.zzd()
        // One flow logger serves every event of this attempt, so all of them share the same
        // flowData.
        val flowLogger = firelogFlowLoggerFactory.zzb(flowData)
        val migrationAttemptProto = migrationAttempt.zza()
        // The !! throws if the conversion returns null, and the cast fails for any other type. The
        // resulting state tags every event sent below.
        val migrationState = zzsq.zza.convert(migrationAttemptProto.zzc())!! as zzbuh
        // The positional true fills isPending, so the first event marks the attempt as pending on
        // the WIRE layer.
        sendAttemptChangedEvent(flowLogger, migrationAttempt, migrationState, zzbtr.API_LAYER_WIRE, true)

        val dpcMigrationAttempt = zzta.zza(migrationAttemptProto)
        val dpcAttempt = zzsu.zza(dpcMigrationAttempt)

        // Only MIGRATING triggers Wi-Fi removal and ownership transfer; every other state goes
        // straight to notifying the listener.
        if (dpcAttempt.state == DpcMigrationAttempt.State.MIGRATING) {
            val devicePolicyManager = devicePolicyManager
            if (devicePolicyManager != null) {
                // Wi-Fi removal runs only when zzzx.zza returns false for this package.
                if (!zzzx.zza(devicePolicyManager, packageName)) {
                    val wifiNetworkRemovalData = migrationAttemptProto.zzd()
                    // Any exception here lands in the catch below, including the one for a missing
                    // WifiManager.
                    try {
                        val wifiManager =
                            wifiManager
                                ?: throw IllegalStateException(
                                    "Cannot retrieve instance of WifiManager"
                                )

                        val migrationAttemptName = migrationAttempt.zza().zzi()
                        WifiNetworkRemover.removeConfiguredNetworks(
                            wifiNetworkRemovalData,
                            migrationAttemptName,
                            flowLogger,
                            wifiManager,
                        )
                    } catch (e: Exception) {
                        logger.zze(
                            "Failed to remove all configured Wi-Fi networks.",
                            e,
                        )
                        // zzd() decides whether the failure is fatal. When it is false, the
                        // attempt fails with the network-removal reason; when it is true, the
                        // failure is only logged and the ownership transfer still runs.
                        if (!wifiNetworkRemovalData.zzd()) {
                            sendAttemptChangedEvent(
                                flowLogger,
                                migrationAttempt,
                                migrationState,
                                zzbtr.API_LAYER_WIRE,
                                migrationFailureReason =
                                    zzbuf.MIGRATION_FAILURE_REASON_CONFIGURED_NETWORK_REMOVAL_FAILED,
                            )
                            val errorMetadata = zzaqn()
                            errorMetadata.zzf(zzku.zze(), "")
                            throw zzasx(
                                zzasw.zzc.zzh(e.message).zzg(e),
                                errorMetadata,
                            )
                        }
                    }
                }
            }

            try {
                val admin = migrationAttemptProto.zza()
                // The source admin is built from the attempt's proto, with zze() as the package
                // and zzd() as the class. The destination is a fixed receiver class in the listed
                // package.
                val source = ComponentName(admin.zze(), admin.zzd())
                val policyManager =
                    devicePolicyManager
                        ?: throw IllegalStateException("Cannot retrieve instance of DevicePolicyManager")
                val destination =
                    ComponentName(
                        "com.google.android.apps.work.clouddpc",
                        "com.google.android.apps.work.clouddpc.receivers." +
                            "CloudDeviceAdminReceiver",
                    )
                logger.zzb(
                    ("About to call transferOwnership with source=" +
                        source +
                        " and target =" +
                        destination)
                )
                // The null bundle passes no extra data to the new owner. Any exception, including
                // a missing DevicePolicyManager, is reported as TRANSFER_OWNERSHIP_FAILED and
                // rethrown as zzasx.
                policyManager.transferOwnership(source, destination, null)
            } catch (e: Exception) {
                sendAttemptChangedEvent(
                    flowLogger,
                    migrationAttempt,
                    migrationState,
                    zzbtr.API_LAYER_WIRE,
                    migrationFailureReason = zzbuf.MIGRATION_FAILURE_REASON_TRANSFER_OWNERSHIP_FAILED,
                )
                val errorMetadata = zzaqn()
                errorMetadata.zzf(zzku.zzf(), "")
                throw zzasx(
                    zzasw.zzc.zzh(e.message).zzg(e),
                    errorMetadata,
                )
            }
        }

        // Reached for non-MIGRATING states or after a successful transfer. This PUBLIC pending
        // event and the PUBLIC success event below bracket the listener call.
        sendAttemptChangedEvent(flowLogger, migrationAttempt, migrationState, zzbtr.API_LAYER_PUBLIC, true)
        logger.zzb("Calling onMigrationStateChanged on listener with $dpcAttempt")
        // Listener exceptions are logged and suppressed, so the success events below are still
        // sent.
        try {
            listener.onMigrationStateChanged(dpcAttempt)
        } catch (e: Exception) {
            logger.zzc("Suppressing exception thrown by dpcMigrationListener", e)
        }
        logger.zzb("Returned from onMigrationStateChanged on listener")
        sendAttemptChangedEvent(
            flowLogger,
            migrationAttempt,
            migrationState,
            zzbtr.API_LAYER_PUBLIC,
            isSuccess = true,
        )
        // The final WIRE success event is sent after the response is built and before it is
        // returned.
        val response = zzua.zzb()
        sendAttemptChangedEvent(
            flowLogger,
            migrationAttempt,
            migrationState,
            zzbtr.API_LAYER_WIRE,
            isSuccess = true,
        )
        return response
    }

    /**
     * Builds one ATTEMPT_CHANGED event. The state is always attached, and each flag independently
     * adds its own sub-message when set or non-null. For example, a call with only
     * migrationFailureReason = TRANSFER_OWNERSHIP_FAILED adds just the zzbsm failure part. The
     * event is then wrapped as a DPC_MIGRATION_EVENT and handed to flowLogger.zzc.
     */
    private fun sendAttemptChangedEvent(
        flowLogger: zzaae,
        migrationAttempt: zzty,
        state: zzbuh,
        apiLayer: zzbtr,
        isPending: Boolean = false,
        isSuccess: Boolean = false,
        migrationFailureReason: zzbuf? = null,
    ) {
        val migrationEventBuilder = zzbsk.zza(zzbos.zzc())
        migrationEventBuilder.zzd(zzbud.MIGRATION_EVENT_TYPE_ATTEMPT_CHANGED)
        val attemptName = migrationAttempt.zza().zzi()
        migrationEventBuilder.zzf(attemptName)
        migrationEventBuilder.zzb(apiLayer)
        if (isPending) {
            val pendingStateBuilder = zzbso.zza(zzboj.zzc())
            migrationEventBuilder.zzh(pendingStateBuilder.zza())
        }
        if (isSuccess) {
            val errorDetailsBuilder = zzbsq.zza(zzbol.zzc())
            migrationEventBuilder.zzi(errorDetailsBuilder.zza())
        }
        if (migrationFailureReason != null) {
            val failureReasonBuilder = zzbsm.zza(zzboh.zzc())
            failureReasonBuilder.zzb(migrationFailureReason)
            migrationEventBuilder.zze(failureReasonBuilder.zza())
        }
        val migrationStateMessageBuilder = zzboe.zzc()
        migrationStateMessageBuilder.zza(state)
        migrationEventBuilder.zzc(migrationStateMessageBuilder.zzA() as zzboe)
        val migrationEvent = migrationEventBuilder.zza()
        logger.zzb(
            ("Sending MIGRATION_EVENT_TYPE_ATTEMPT_CHANGED event, " +
                ("apiLayer=" + apiLayer) +
                (", isPending=" + isPending) +
                (", isSuccess=" + isSuccess) +
                (", migrationFailureReason=" + migrationFailureReason) +
                (", state=" + state))
        )
        logger.zzb("with attemptName=$attemptName")
        val flowData = flowLogger.zzb()
        logger.zzb("with flowData=$flowData")
        // The debug lines are written before the event is handed to the flow logger.
        logger.zzb(migrationEvent.toString())
        val logEventBuilder = zzbmz.zza(zzbnq.zzc())
        logEventBuilder.zzn(zzbub.DPC_MIGRATION_EVENT)
        logEventBuilder.zzm(migrationEvent)
        val logEvent = logEventBuilder.zza()
        flowLogger.zzc(logEvent)
    }

    companion object {
        /**
         * Held in the companion object, so all instances share this one logger.
         */
        private val logger: zzaad = zzaac.zza("DpcMigrationListenerService")
    }
}
