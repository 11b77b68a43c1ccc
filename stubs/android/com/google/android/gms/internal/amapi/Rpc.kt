// Stand-in for the Android Management API SDK's on-device RPC layer (the SDK is not served). The SDK
// talks to Android Device Policy (com.google.android.apps.work.clouddpc) over binder channels;
// Android Device Policy is not rebuilt here, so a call over a channel to it fails with UNAVAILABLE,
// and a binder that this app serves only holds its handlers.
package com.google.android.gms.internal.amapi

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.os.Binder
import android.os.IBinder
import androidx.lifecycle.LifecycleOwner
import com.google.common.base.Supplier

/** A call's status code, in the order of the gRPC codes. */
enum class zzass {
  OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS,
  PERMISSION_DENIED, RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE, UNIMPLEMENTED,
  INTERNAL, UNAVAILABLE, DATA_LOSS, UNAUTHENTICATED,
}

/** A call's status: zzb() its code, zzh(text) and zzg(cause) copies with a description or cause. */
class zzasw(private val code: zzass, val description: String? = null, val cause: Throwable? = null) {
  fun zzb(): zzass = code

  fun zzh(description: String?) = zzasw(code, description, cause)

  fun zzg(cause: Throwable?) = zzasw(code, description, cause)

  override fun toString() = if (description == null) code.name else "${code.name}: $description"

  companion object {
    @JvmField val zzc = zzasw(zzass.UNKNOWN)
    @JvmField val zze = zzasw(zzass.PERMISSION_DENIED)
    @JvmField val zzh = zzasw(zzass.UNIMPLEMENTED)
  }
}

/** A failed call: zzb() its status, zza() the error metadata that came with it. */
class zzasx(private val status: zzasw, private val metadata: zzaqn?) : Exception(status.toString(), status.cause) {
  fun zzb(): zzasw = status

  fun zza(): zzaqn? = metadata
}

/** Error metadata: zzf(key, value) sets a key, zzg(key) tells whether it is set. */
class zzaqn {
  private val values = mutableMapOf<zzku, String>()

  fun zzf(key: zzku, value: String) {
    values[key] = value
  }

  fun zzg(key: zzku): Boolean = key in values
}

/** The error metadata keys that tell failures apart. */
class zzku private constructor(private val name: String) {
  override fun toString() = name

  companion object {
    private val attemptInProgress = zzku("attempt-already-in-progress")
    private val invalidAdminComponent = zzku("invalid-admin-component")
    private val invalidEnrollmentToken = zzku("invalid-enrollment-token")
    private val invalidNotificationReceiver = zzku("invalid-notification-receiver-component")
    private val wifiRemovalFailed = zzku("wifi-removal-failed")
    private val transferOwnershipFailed = zzku("transfer-ownership-failed")

    fun zza() = attemptInProgress
    fun zzb() = invalidAdminComponent
    fun zzc() = invalidEnrollmentToken
    fun zzd() = invalidNotificationReceiver
    fun zze() = wifiRemovalFailed
    fun zzf() = transferOwnershipFailed
  }
}

/** A channel to a service component of another app. */
open class zzamk(private val target: ComponentName) {
  /** Every call fails: the app that serves [target] is not rebuilt here. */
  internal fun unavailable(): zzasx =
    zzasx(zzasw(zzass.UNAVAILABLE).zzh("${target.flattenToShortString()} is not reachable"), null)
}

/** A channel that this app opened; zzd() shuts it down. */
class zzaqc(target: ComponentName) : zzamk(target) {
  var isShutdown = false
    private set

  fun zzd() {
    isShutdown = true
  }
}

/** Call options; zza is the default. */
class zzamj private constructor() {
  companion object {
    @JvmField val zza = zzamj()
  }
}

/** A client stub over a channel to the notification receiver service. */
class zzyw(val channel: zzamk, val options: zzamj)

/** A named handler that a NotificationReceiverService serves. */
data class zzzy(val name: String, val handler: Any)

object zzzz {
  /** A channel to [component]; the options are the defaults. */
  fun zza(context: Context, component: ComponentName, options: zzamj?): zzaqc = zzaqc(component)

  /** Supplies the binder that serves [services] for [service] while [owner] lives. */
  fun zzb(owner: LifecycleOwner, service: Service, services: List<zzzy>): Supplier<IBinder> =
    Supplier { HandlerBinder(services) }

  fun zzc(context: Context, component: ComponentName): zzaqc = zza(context, component, null)

  class HandlerBinder(val services: List<zzzy>) : Binder()
}

/** A response stream: zzc(value) sends, zza() completes, zzb(error) fails it. */
interface zzbmc {
  fun zzc(value: Any?)

  fun zza()

  fun zzb(error: Throwable)
}

/** The handler base for commands that Android Device Policy sends to this app. */
abstract class zzjf {
  abstract fun zzc(command: zzkc, responseObserver: zzbmc)
}

/** The client of Android Device Policy's environment service. */
class zzwc(context: Context) {
  private val channel = zzzz.zza(context, ComponentName(ANDROID_DEVICE_POLICY, ENVIRONMENT_SERVICE), null)

  /** Gets the environment. */
  suspend fun zza(request: zzzq): zzze = throw channel.unavailable()

  /** Prepares the environment. */
  suspend fun zzb(request: zzzs): zzzu = throw channel.unavailable()

  private companion object {
    const val ANDROID_DEVICE_POLICY = "com.google.android.apps.work.clouddpc"
    const val ENVIRONMENT_SERVICE = "com.google.android.apps.work.clouddpc.vanilla.environment.services.EnvironmentEndpointService"
  }
}
