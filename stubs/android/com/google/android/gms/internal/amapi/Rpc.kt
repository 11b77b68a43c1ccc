// Stand-in for the Android Management API SDK's on-device RPC layer (the SDK is not served). The SDK
// talks to Android Device Policy (com.google.android.apps.work.clouddpc) over binder channels;
// Android Device Policy is not rebuilt here, so a call over a channel to it fails with UNAVAILABLE,
// and a binder that this app serves only holds its handlers.
package com.google.android.gms.internal.amapi

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Binder
import android.os.IBinder
import androidx.lifecycle.LifecycleOwner
import com.google.common.base.Supplier

/** A call's status; two statuses are equal when their codes are. */
class Status(val code: Code, val description: String? = null, val cause: Throwable? = null) {
  fun withDescription(description: String?) = Status(code, description, cause)

  fun withCause(cause: Throwable?) = Status(code, description, cause)

  /** A call's status code, in the order and with the values of the gRPC codes. */
  enum class Code {
    OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS,
    PERMISSION_DENIED, RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE, UNIMPLEMENTED,
    INTERNAL, UNAVAILABLE, DATA_LOSS, UNAUTHENTICATED;

    fun value(): Int = ordinal
  }

  override fun equals(other: Any?) = other is Status && other.code == code

  override fun hashCode() = code.hashCode()

  override fun toString() = if (description == null) code.name else "${code.name}: $description"

  companion object {
    @JvmField val UNKNOWN = Status(Code.UNKNOWN)
    @JvmField val PERMISSION_DENIED = Status(Code.PERMISSION_DENIED)
    @JvmField val UNIMPLEMENTED = Status(Code.UNIMPLEMENTED)
    @JvmField val UNAVAILABLE = Status(Code.UNAVAILABLE)
  }
}

/** A failed call, with the error metadata that came with it. */
open class StatusException(val status: Status, val trailers: ErrorMetadata? = null) :
  Exception(status.toString(), status.cause)

/** A failed call, thrown unchecked. */
class GrpcStatusRuntimeException(val status: Status) : RuntimeException(status.toString(), status.cause)

/** Error metadata: keys that tell failures apart, with their values. */
class ErrorMetadata {
  private val values = mutableMapOf<zzku, String>()

  fun put(key: zzku, value: String) {
    values[key] = value
  }

  fun containsKey(key: zzku): Boolean = key in values
}

typealias GrpcStatusException = StatusException
typealias GrpcStatus = Status
typealias GrpcStatusCode = Status.Code
typealias zzass = Status.Code
typealias zzasw = Status
typealias zzasx = StatusException
typealias zzasz = GrpcStatusRuntimeException
typealias zzaqn = ErrorMetadata

fun Status.zzb(): Status.Code = code

fun Status.zzh(description: String?) = withDescription(description)

fun Status.zzg(cause: Throwable?) = withCause(cause)

val Status.Companion.zzc get() = Status.UNKNOWN
val Status.Companion.zze get() = Status.PERMISSION_DENIED
val Status.Companion.zzh get() = Status.UNIMPLEMENTED

fun StatusException.zzb(): Status = status

fun StatusException.zza(): ErrorMetadata? = trailers

fun ErrorMetadata.zzf(key: zzku, value: String) = put(key, value)

fun ErrorMetadata.zzg(key: zzku): Boolean = containsKey(key)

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
open class zzamk(private val context: Context, private val target: ComponentName) {
  /** Every call fails: the app that serves [target] is not rebuilt here, and may not be installed. */
  internal fun unavailable(): zzasx {
    val installed =
      try {
        context.packageManager.getPackageInfo(target.packageName, 0)
        true
      } catch (e: PackageManager.NameNotFoundException) {
        false
      }
    val reason = if (installed) "${target.flattenToShortString()} is not reachable" else "${target.packageName} is not installed"
    return StatusException(Status.UNAVAILABLE.withDescription(reason))
  }
}

/** A channel that this app opened; zzd() shuts it down. */
class zzaqc(context: Context, target: ComponentName) : zzamk(context, target) {
  var isShutdown = false
    private set

  fun zzd() {
    // Only sets the flag. The channel holds no connection to release, and calls made after
    // shutdown fail just as they did before.
    isShutdown = true
  }
}

/** Call options; DEFAULT (zza) is the default. */
class CallOptions private constructor() {
  companion object {
    @JvmField val DEFAULT = CallOptions()
  }
}

typealias zzamj = CallOptions

val CallOptions.Companion.zza get() = CallOptions.DEFAULT

/** A client stub over a channel to the notification receiver service. */
class zzyw(val channel: zzamk, val options: zzamj)

/** The settings of a channel: the services that it serves back. */
class ChannelSettings private constructor(val services: Set<ServiceDescriptor>) {
  class Builder {
    private var services: Set<ServiceDescriptor> = emptySet()

    fun setServices(value: Set<ServiceDescriptor>) = apply { services = value }

    fun build() = ChannelSettings(services)
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

/** A service that a channel serves back: its class name and handler. */
class ServiceDescriptor private constructor(val className: String, val handler: Any?) {
  class Builder {
    private var className = ""
    private var handler: Any? = null

    fun setClassName(value: String) = apply { className = value }

    fun setHandler(value: Any?) = apply { handler = value }

    fun build() = ServiceDescriptor(className, handler)
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

/** Opens channels to Android Device Policy's services. */
object AccountSetupChannelFactory {
  fun defaultInterceptor(): Any? = null

  /**
   * The settings, and any services listed in them, are dropped because zzzz.zza ignores its
   * settings argument, so nothing is served back over the channel.
   */
  fun createChannel(context: Context, component: ComponentName, settings: ChannelSettings): zzaqc =
    zzzz.zza(context, component, settings)
}

object ChannelUtils {
  fun createChannel(context: Context, component: ComponentName, settings: ChannelSettings?): zzaqc =
    zzzz.zza(context, component, settings)
}

/** A named handler that a NotificationReceiverService serves. */
data class zzzy(val name: String, val handler: Any)

object zzzz {
  /** A channel to [component]; the options are the defaults. */
  fun zza(context: Context, component: ComponentName, settings: Any?): zzaqc = zzaqc(context, component)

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
  /**
   * Both calls below ignore their request and throw before any binder traffic. The StatusException
   * carries UNAVAILABLE, described as either the package not being installed or the service not
   * being reachable. The SDK's client sends the request to that service instead.
   */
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
