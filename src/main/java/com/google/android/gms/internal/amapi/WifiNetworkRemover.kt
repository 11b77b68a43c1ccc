/*
 * Removes a list of Wi-Fi networks by id through WifiManager and records a status for each one in
 * a zzbor result. It then logs a single CONFIGURED_NETWORK_REMOVAL event through the flow logger.
 * First it fetches the networks this app configured; that map is used to classify failures and to
 * report configured networks that the list left out. The removal data's zzd() flag decides whether
 * one failure stops the later removals and makes the method throw zzss once the event has been
 * logged.
 */
package com.google.android.gms.internal.amapi

import android.net.wifi.WifiManager

internal object WifiNetworkRemover {

    private val logger = zzaac.zza("WifiNetworkRemover")

    /**
     * Example with zzd() false and candidate ids 5, 5, 7, 9 where removing 7 fails: the first 5 is
     * REMOVAL_SUCCEEDED, the second 5 is SKIPPED_DUPLICATE, 7 gets a failed status and 9 is
     * SKIPPED_REMAINING_ON_FAILURE. The event then carries CONFIGURED_NETWORK_REMOVAL_FAILED and
     * zzss is thrown.
     */
    @Throws(zzss::class)
    fun removeConfiguredNetworks(
        wifiNetworkRemovalData: zztv,
        migrationAttemptName: String,
        firelogFlowLogger: zzaae,
        wifiManager: WifiManager,
    ) {
        // Fetched before any removal, so it reflects the networks as configured at the start. Null
        // means the fetch failed.
        val callerConfiguredNetworkMap = getCallerConfiguredNetworkMap(wifiManager)
        val removalResultBuilder = zzbor.zzc()
        removalResultBuilder.zzb(wifiNetworkRemovalData.zzd())
        // Records whether the caller-configured lookup failed.
        removalResultBuilder.zzc(
            callerConfiguredNetworkMap == null
        )
        val candidateNetworkIds: List<zzvg> = wifiNetworkRemovalData.zzc()
        // Once set, this stays true: every later new id takes the skip branch.
        var skippedRemaining = false
        if (candidateNetworkIds.isEmpty()) {
            logger.zzb("No Wi-Fi network to remove.")
        }
        // Holds every id met in the list, whether removed, failed or skipped. The later set
        // difference therefore finds only caller networks that were never listed.
        val removedNetworkIds = mutableSetOf<Int>()
        for (candidate in candidateNetworkIds) {
            val status: zzbop
            val netId = candidate.zza()
            // Checked first, so a repeated id is reported as a duplicate even after a failure.
            if (!removedNetworkIds.add(netId)) {
                status = zzbop.SKIPPED_DUPLICATE
            } else if (skippedRemaining) {
                logger.zzb("Skipped removing Wi-Fi network with SSID ${candidate.zzd()}")
                status = zzbop.SKIPPED_REMAINING_ON_FAILURE
                skippedRemaining = true
            } else {
                skippedRemaining = false
                val removed =
                    try {
                        // A thrown exception counts the same as a false return.
                        wifiManager.removeNetwork(netId)
                    } catch (e: Exception) {
                        logger.zze(
                            "Unknown exception while trying to remove network!",
                            e,
                        )
                        false
                    }
                if (removed) {
                    logger.zzb(("Removed Wi-Fi network with SSID " + candidate.zzd()))
                    status = zzbop.REMOVAL_SUCCEEDED
                } else {
                    logger.zzd(
                        ("Failure to remove Wi-Fi network with SSID " + candidate.zzd())
                    )
                    // When zzd() is false, one failure stops all later removals; when it is true,
                    // the loop keeps going.
                    skippedRemaining = !wifiNetworkRemovalData.zzd()
                    // If the map is known and lacks the id, this app did not configure that
                    // network; if the map is unavailable, the reason stays unknown.
                    status =
                        if (
                            callerConfiguredNetworkMap != null &&
                                !callerConfiguredNetworkMap.containsKey(candidate.zza())
                        ) {
                            zzbop.REMOVAL_FAILED_NOT_CALLER_CONFIGURED
                        } else {
                            zzbop.REMOVAL_FAILED_WITH_UNKNOWN_REASON
                        }
                }
            }
            // One result entry is added per candidate, duplicates included, in list order.
            val builder = zzbss.zza(zzboq.zzc())
            builder.zzb(candidate.zza())
            builder.zzd(candidate.zzd())
            builder.zzc(status)
            removalResultBuilder.zza(builder.zza())
        }
        // Without the map there is nothing to compare against, so no
        // SKIPPED_NOT_PASSED_FOR_REMOVAL entries are added.
        if (callerConfiguredNetworkMap != null) {
            val unprocessedNetworkIds =
                callerConfiguredNetworkMap.keys - removedNetworkIds
            if (unprocessedNetworkIds.isEmpty()) {
                logger.zzb("Verified all caller configured networks removed.")
            } else {
                logger.zzd(
                    (("Skipped to remove " +
                        unprocessedNetworkIds.size +
                        " caller configured networks not passed for removal."))
                )
                for (id in unprocessedNetworkIds) {
                    val builder = zzbss.zza(zzboq.zzc())
                    builder.zzb(id)
                    // The map allows a null SSID, which is reported as an empty string.
                    val ssid = callerConfiguredNetworkMap.get(id) ?: ""
                    builder.zzd(ssid)
                    builder.zzc(zzbop.SKIPPED_NOT_PASSED_FOR_REMOVAL)
                    removalResultBuilder.zza(builder.zza())
                }
            }
        }
        val removalResult = removalResultBuilder.zzA() as zzbor
        val eventBuilder = zzbsk.zza(zzbos.zzc())
        eventBuilder.zzd(zzbud.MIGRATION_EVENT_TYPE_CONFIGURED_NETWORK_REMOVAL)
        eventBuilder.zzf(migrationAttemptName)
        eventBuilder.zzb(zzbtr.API_LAYER_WIRE)
        // The event carries a failure reason only when removals were stopped; otherwise it gets
        // the zzbsq-built message instead.
        if (skippedRemaining) {
            val failureBuilder = zzbsm.zza(zzboh.zzc())
            failureBuilder.zzb(zzbuf.MIGRATION_FAILURE_REASON_CONFIGURED_NETWORK_REMOVAL_FAILED)
            eventBuilder.zze(failureBuilder.zza())
        } else {
            val errorDetailsBuilder = zzbsq.zza(zzbol.zzc())
            eventBuilder.zzi(errorDetailsBuilder.zza())
        }
        eventBuilder.zzj(removalResult)
        val migrationEvent = eventBuilder.zza()
        val logEventBuilder = zzbmz.zza(zzbnq.zzc())
        logEventBuilder.zzn(zzbub.DPC_MIGRATION_EVENT)
        logEventBuilder.zzm(migrationEvent)
        val logEvent = logEventBuilder.zza()
        firelogFlowLogger.zzc(logEvent)
        // Thrown after the event is logged, so the per-network results are recorded even on
        // failure.
        if (skippedRemaining) {
            throw zzss()
        }
    }

    /**
     * Converts each map entry into a zzvg holding its id and SSID; a null map gives an empty list.
     */
    private fun toNetworkInfoList(
        callerConfiguredNetworkMap: Map<Int, String?>?,
        wifiManager: WifiManager,
    ): List<zzvg> {
        return callerConfiguredNetworkMap
            ?.map { (networkId, ssid) ->
                val builder = zztq.zza(zzvg.zzb())
                builder.zzb(networkId)
                builder.zzc(ssid)
                builder.zza()
            }
            .orEmpty()
    }

    /**
     * Any exception from the lookup returns null rather than an empty map, so callers can tell an
     * unknown set from an empty one. If two configurations share a networkId, toMap keeps the last
     * one.
     */
    private fun getCallerConfiguredNetworkMap(wifiManager: WifiManager): Map<Int, String?>? {
        return try {
            val callerConfiguredNetworks = wifiManager.getCallerConfiguredNetworks()
            if (callerConfiguredNetworks.isEmpty()) {
                logger.zzb("No caller configured Wi-Fi networks.")
            }
            callerConfiguredNetworks
                .map { wifiConfiguration -> wifiConfiguration.networkId to wifiConfiguration.SSID }
                .toMap()
        } catch (e: Exception) {
            logger.zzd("Unable to fetch caller configured Wi-Fi networks.")
            null
        }
    }
}
