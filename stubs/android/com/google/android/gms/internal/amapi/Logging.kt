// Stand-in for the Android Management API SDK's internal loggers (the SDK is not served). The text
// logger is the copies' own TaggedLogger under the SDK's name. The Firelog (analytics) flow logger is
// not rebuilt: a flow keeps its events and writes each to the log.
package com.google.android.gms.internal.amapi

import android.content.Context
import android.util.Log

internal typealias zzaad = TaggedLogger

internal object zzaac {
  fun zza(className: String): zzaad = LoggerFactory.create(className)
}

internal fun zzaad.zza(message: String) = logInfo(message)

internal fun zzaad.zzb(message: String) = logDebug(message)

internal fun zzaad.zzc(message: String, e: Throwable) = logSuppressed(message, e)

internal fun zzaad.zzd(message: String) = logWarning(message)

internal fun zzaad.zze(message: String, e: Throwable) = logWarningWithCause(message, e)

/** A logged flow's data; zzg() is its id, quoted as the request id in errors. */
class zzaly(private val flowId: String, val trigger: zzalx?) {
  fun zzg(): String = flowId

  override fun toString() = "flow $flowId ($trigger)"
}

/** A flow logger: zza() starts the flow, zzb() is its data, zzc(event) logs an event. */
class zzaae(private val flowData: zzaly) {
  /**
   * Every logged event stays in this list for the logger's whole life; nothing trims it or sends
   * it on.
   */
  val events = mutableListOf<StandInProto>()

  fun zza() {
    Log.d(TAG, "[$flowData] started")
  }

  fun zzb(): zzaly = flowData

  fun zzc(event: StandInProto) {
    events += event
    Log.d(TAG, "[$flowData] $event")
  }

  private companion object {
    const val TAG = "amapi"
  }
}

/** Makes a flow logger for a new flow (zza) or for a flow that another app started (zzb). */
class zzaai(private val context: Context) {
  fun zza(trigger: zzalx): zzaae = zzaae(zzaly(FlowIdGenerator.generateSuffix(), trigger))

  fun zzb(flowData: zzaly): zzaae = zzaae(flowData)
}
