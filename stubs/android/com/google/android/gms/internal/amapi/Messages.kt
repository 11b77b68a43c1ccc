// Stand-in for the Android Management API SDK's named protocol-buffer messages (the SDK is not
// served): log events, call statuses and flow data, with only the fields that the copies set. A
// message keeps its fields by name; Builder.build() makes the message.
package com.google.android.gms.internal.amapi

open class Message(private val fields: Map<String, Any?>) {
  operator fun get(name: String): Any? = fields[name]

  override fun toString() = javaClass.simpleName + fields

  override fun equals(other: Any?) = other is Message && other.javaClass == javaClass && other.fields == fields

  override fun hashCode() = fields.hashCode()

  open class Builder<M : Message>(private val make: (Map<String, Any?>) -> M, from: Message? = null) {
    protected val fields = LinkedHashMap(from?.fields ?: emptyMap())

    protected fun set(name: String, value: Any?) = apply { fields[name] = value }

    fun build(): M = make(LinkedHashMap(fields))
  }
}

/** A moment as seconds and nanoseconds since the epoch. */
data class Timestamp(val seconds: Long, val nanos: Int)

object TimestampConverter {
  fun toProtoTimestamp(seconds: Long, nanos: Int) = Timestamp(seconds, nanos)
}

enum class FlowFeature { CLOUDDPC_EXTENSIBILITY }

typealias FlowTriggerPoint = zzalx

typealias ApiLayer = zzbtr

typealias RequestStatus = zzvq

/** A logged flow: its id, start time, feature and trigger. */
class FlowData(fields: Map<String, Any?>) : Message(fields) {
  val flowId: String get() = this["flowId"] as String? ?: ""

  class Builder : Message.Builder<FlowData>(::FlowData) {
    fun setFlowId(value: String) = set("flowId", value)
    fun setTimestamp(value: Timestamp) = set("timestamp", value)
    fun setFeature(value: FlowFeature) = set("feature", value)
    fun setFlowTriggerPoint(value: FlowTriggerPoint) = set("flowTriggerPoint", value)
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

/** The flow that a request belongs to; its id is quoted in errors as the request id. */
data class FlowInfo(val requestId: String)

/** Logs the events of one flow. */
interface FlowLogger {
  val flowData: FlowData

  fun start(): FlowLogger

  fun logEvent(event: FirelogEventFactory)

  fun log(event: FirelogEventFactory) = logEvent(event)

  fun flowInfo() = FlowInfo(flowData.flowId)
}

interface TimeSource {
  fun now(): java.time.Instant
}

object TimeSources {
  fun system(): TimeSource = object : TimeSource {
    override fun now(): java.time.Instant = java.time.Instant.now()
  }
}

enum class EventCategory { DEVICE_REQUEST_EVENT, DPC_MIGRATION_EVENT }

enum class VersionInfoStatus {
  CLOUDDPC_VERSION_INFO_STATUS_UNSPECIFIED,
  CLOUDDPC_INSTALLED,
  CLOUDDPC_NOT_INSTALLED,
  CLOUDDPC_VERSION_INFO_ERROR,
}

enum class ComponentEnabledState {
  ANDROID_COMPONENT_ENABLED_STATE_UNSPECIFIED,
  ENABLED_STATE_DEFAULT,
  ENABLED,
  DISABLED,
  DISABLED_USER,
  DISABLED_UNTIL_USED,
  ENABLED_STATE_UNRECOGNIZED,
  ENABLED_STATE_ERROR,
}

/** One Firelog (analytics) event. */
class FirelogEventFactory(fields: Map<String, Any?>) : Message(fields) {
  fun toBuilder() = Builder(this)

  class Builder(from: Message? = null) : Message.Builder<FirelogEventFactory>(::FirelogEventFactory, from) {
    fun setEventCategory(value: EventCategory) = set("eventCategory", value)
    fun setDeviceRequestEvent(value: DeviceRequestEvent) = set("deviceRequestEvent", value)
    fun setMigrationEvent(value: MigrationEvent) = set("migrationEvent", value)
    fun setRpcStatus(value: RpcStatus) = set("rpcStatus", value)
    // Reading one of these delegated fields before it is set throws NoSuchElementException. A
    // protobuf builder reads an unset field as its default (0, "" or the first enum constant).
    var androidId: Long by fields
    var appPackageName: String by fields
    var sdkVersion: String by fields
    var cloudDpcVersionCode: Long by fields
    var cloudDpcVersionName: String by fields
    var cloudDpcVersionInfoStatus: VersionInfoStatus by fields
    var cloudDpcEnabledState: ComponentEnabledState by fields
    var flowData: FlowData by fields
  }

  companion object {
    fun newBuilder() = Builder()

    fun defaultInstance() = Builder().build()
  }
}

object FirelogEventDsl {
  fun builderFrom(event: FirelogEventFactory) = event.toBuilder()
}

object FirelogEventBuilder {
  fun create(builder: FirelogEventFactory.Builder) = builder
}

object FirelogEventDslFactory {
  fun create(builder: FirelogEventFactory.Builder) = builder
}

/** Encodes an event for the Firelog transport. */
object EventSerializer {
  /**
   * Writes the event's toString text in the platform charset (UTF-8 on Android), not the protobuf
   * binary wire format.
   */
  fun toByteArray(event: FirelogEventFactory): ByteArray = event.toString().toByteArray()
}

/** A call's status as logged. */
enum class RpcCode {
  OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS,
  PERMISSION_DENIED, RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE, UNIMPLEMENTED,
  INTERNAL, UNAVAILABLE, DATA_LOSS, UNAUTHENTICATED, STATUS_UNRECOGNIZED,
}

enum class PermissionDeniedReason {
  INTERNAL_ONLY,
  DEVICE_OWNER,
  PROFILE_OWNER,
  PROFILE_OWNER_ON_ORGANIZATION_OWNED_DEVICE,
  SIGNATURE_CHECK,
  PERMISSION_CHECK,
  FIRST_PARTY_ONLY,
  FIRST_PARTY_ONLY_PACKAGE_NOT_ALLOWED,
  FIRST_PARTY_ONLY_NOT_GOOGLE_SIGNED,
}

class RpcStatus(fields: Map<String, Any?>) : Message(fields) {
  class Builder : Message.Builder<RpcStatus>(::RpcStatus) {
    /**
     * As on FirelogEventFactory.Builder, reading an unset field throws rather than giving the
     * protobuf default.
     */
    var code: RpcCode by fields
    var grpcCode: Int by fields
    var permissionDeniedDetails: PermissionDeniedDetails by fields
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

object RpcStatusDslFactory {
  fun create(builder: RpcStatus.Builder) = builder
}

class PermissionDeniedDetails(fields: Map<String, Any?>) : Message(fields) {
  class Builder : Message.Builder<PermissionDeniedDetails>(::PermissionDeniedDetails) {
    /**
     * The list goes into the field map once, and build() copies that map shallowly. Reasons added
     * after build() therefore also show up in every message already built from this builder,
     * whereas a built protobuf message never changes.
     */
    val reasons: MutableList<PermissionDeniedReason> = mutableListOf<PermissionDeniedReason>().also { fields["reasons"] = it }
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

object PermissionDeniedDetailsDslFactory {
  fun create(builder: PermissionDeniedDetails.Builder) = builder
}

enum class DeviceRequestFailureReason {
  DEVICE_REQUEST_FAILURE_REASON_UNSPECIFIED,
  DEVICE_REQUEST_FAILURE_REASON_CLOUDDPC_NOT_INSTALLED,
  DEVICE_REQUEST_FAILURE_REASON_CLOUDDPC_NOT_ENABLED,
  DEVICE_REQUEST_FAILURE_REASON_SECURITY_EXCEPTION,
  DEVICE_REQUEST_FAILURE_REASON_API_NOT_IMPLEMENTED,
  DEVICE_REQUEST_FAILURE_REASON_DEADLINE_EXCEEDED,
  DEVICE_REQUEST_FAILURE_REASON_INTERNAL_EXCEPTION,
}

class DeviceRequestFailure(fields: Map<String, Any?>) : Message(fields) {
  class Builder(from: Message?) : Message.Builder<DeviceRequestFailure>(::DeviceRequestFailure, from) {
    fun setReason(value: DeviceRequestFailureReason) = set("reason", value)
    fun setDetail(value: Int) = set("detail", value)
  }

  companion object {
    fun defaultInstance() = DeviceRequestFailure(emptyMap())
  }
}

object DeviceRequestFailureDsl {
  fun builderFrom(failure: DeviceRequestFailure) = DeviceRequestFailure.Builder(failure)
}

class DeviceRequestPending(fields: Map<String, Any?>) : Message(fields) {
  companion object {
    fun newBuilder() = Message.Builder(::DeviceRequestPending)
  }
}

class DeviceRequestSuccess(fields: Map<String, Any?>) : Message(fields) {
  companion object {
    fun newBuilder() = Message.Builder(::DeviceRequestSuccess)
  }
}

class DeviceRequestEvent(fields: Map<String, Any?>) : Message(fields) {
  class Builder : Message.Builder<DeviceRequestEvent>(::DeviceRequestEvent) {
    fun setApiLayer(value: ApiLayer) = set("apiLayer", value)
    fun setPending(value: DeviceRequestPending) = set("pending", value)
    fun setSuccess(value: DeviceRequestSuccess) = set("success", value)
    fun setFailure(value: DeviceRequestFailure) = set("failure", value)
  }

  companion object {
    fun newBuilder() = Builder()
  }
}
