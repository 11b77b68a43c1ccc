// Stand-in for the Android Management API SDK's device and DPC-migration calls to Android Device
// Policy and their messages (the SDK is not served). Android Device Policy is not rebuilt, so each
// call fails with UNAVAILABLE, as over any channel to it.
package com.google.android.gms.internal.amapi

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.util.Base64
import com.google.android.managementapi.device.model.FieldMetadata
import com.google.android.managementapi.device.model.SecurityPatchInfo
import com.google.android.managementapi.dpcmigration.model.DpcMigrationAttempt
import com.google.android.managementapi.dpcmigration.model.DpcMigrationRequest
import com.google.common.base.Converter
import java.time.Instant
import org.json.JSONObject

class GetDeviceRequestProto(fields: Map<String, Any?>) : Message(fields) {
  fun toBuilder() = Builder(this)

  class Builder(from: Message? = null) : Message.Builder<GetDeviceRequestProto>(::GetDeviceRequestProto, from) {
    fun setFlowInfo(value: FlowInfo) = set("flowInfo", value)
    fun setPackageName(value: String) = set("packageName", value)
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

typealias WireGetDeviceRequest = GetDeviceRequestProto

typealias GetDeviceRequestProtoBuilder = GetDeviceRequestProto.Builder

typealias WireDeviceProto = DeviceProto

object GetDeviceRequestConverter {
  val converter: Converter<GetDeviceRequestProto, WireGetDeviceRequest> = Converter.identity()
}

object DeviceConverter {
  val converter: Converter<DeviceProto, WireDeviceProto> = Converter.identity()
}

/** Converts the device's wire values to the public model. */
object ModelConversions {
  fun toErrorMetadata(metadata: FieldMetadataProto) = FieldMetadata(metadata.reason)

  fun toTimestamp(timestamp: Timestamp): Instant = Instant.ofEpochSecond(timestamp.seconds, timestamp.nanos.toLong())

  fun toSecurityPatchInfos(infos: List<SecurityPatchInfoProto>) = infos.map { SecurityPatchInfo(it.patchLevel) }
}

/** Android Device Policy's device service. */
class WireDeviceClient(private val channel: zzamk, private val options: CallOptions) {
  /**
   * Throws the channel's unavailable() error on every call without reading the request or
   * metadata, so no device report is ever returned. The SDK's client gets the device from Android
   * Device Policy.
   */
  suspend fun execute(request: WireGetDeviceRequest, metadata: ErrorMetadata): WireDeviceProto = throw channel.unavailable()
}

/** Android Device Policy's DPC-migration service. */
class ProtoRpcClient(private val channel: zzamk, private val options: CallOptions) {
  /**
   * Each of the three calls throws the channel's unavailable() error without sending its request.
   * Getting, listing and starting a migration attempt therefore always fail in this stub, while
   * the SDK's client gets Android Device Policy's reply.
   */
  suspend fun getAttempt(request: GetRequestProto, metadata: ErrorMetadata): AttemptResponse = throw channel.unavailable()

  suspend fun listAttempts(request: AttemptRequestProto, metadata: ErrorMetadata): ListResponse = throw channel.unavailable()

  suspend fun startMigration(request: StartRequestProto, metadata: ErrorMetadata): StartResponse = throw channel.unavailable()
}

class GetRequestProto(fields: Map<String, Any?>) : Message(fields) {
  fun toBuilder() = Builder(this)

  class Builder(from: Message? = null) : Message.Builder<GetRequestProto>(::GetRequestProto, from) {
    fun setName(value: String) = set("name", value)
    fun setFlowData(value: FlowData) = set("flowData", value)
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

object GetRequestConverter {
  @JvmField val CONVERTER: Converter<GetRequestProto, GetRequestProto> = Converter.identity()
}

class AttemptRequestProto(fields: Map<String, Any?>) : Message(fields) {
  class Builder : Message.Builder<AttemptRequestProto>(::AttemptRequestProto) {
    fun setFlowData(value: FlowData) = set("flowData", value)
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

class StartRequestProto(fields: Map<String, Any?>) : Message(fields)

class AttemptResponse(private val attempt: zzty.Attempt?) {
  val dpcMigrationAttempt: zzty.Attempt get() = attempt!!

  fun hasDpcMigrationAttempt() = attempt != null
}

class ListResponse(val attempts: List<zzty.Attempt>)

/** Android Device Policy's answer to a start request: success, or the check that failed. */
class StartResponse(
  val isSuccess: Boolean,
  val dpcMigrationAttempt: zzty.Attempt,
  val isTokenParseError: Boolean = false,
  val isTokenSignatureError: Boolean = false,
  val isApiLevelError: Boolean = false,
  val isDeviceIdMismatch: Boolean = false,
  val isManagementModeMismatch: Boolean = false,
  val isDpcPackageNameMismatch: Boolean = false,
  val isDpcPackageSignatureMismatch: Boolean = false,
  val isAwaitingMigration: Boolean = false,
  val isTokenExpired: Boolean = false,
)

/** Converts a wire attempt to the public model's fields. */
object AttemptProtoMapper {
  fun convert(attempt: zzty.Attempt): Pair<String, DpcMigrationAttempt.State> = attempt.zzi() to attempt.zzc()
}

/** Builds public attempts and the start request. */
object AttemptConverter {
  fun convert(fields: Pair<String, DpcMigrationAttempt.State>) = DpcMigrationAttempt(fields.first, fields.second)

  fun convertList(response: ListResponse) = response.attempts.map { convert(AttemptProtoMapper.convert(it)) }

  fun toStartRequest(
    request: DpcMigrationRequest,
    notificationServiceComponentName: ComponentName,
    adminComponentName: ComponentName,
    flowData: FlowData,
  ) = StartRequestProto(
    mapOf(
      "migrationToken" to request.migrationToken,
      "configuredWifiNetworks" to request.configuredWifiNetworks.map { zzvg(it.networkId, it.SSID ?: "") },
      "notificationServiceComponentName" to notificationServiceComponentName.flattenToString(),
      "adminComponentName" to adminComponentName.flattenToString(),
      "flowData" to flowData,
    )
  )
}

typealias zzta = AttemptProtoMapper

fun AttemptProtoMapper.zza(attempt: zzty.Attempt) = convert(attempt)

typealias zzsu = AttemptConverter

fun AttemptConverter.zza(fields: Pair<String, DpcMigrationAttempt.State>) = convert(fields)

object DevicePolicyUtils {
  /** Whether the device is organisation-owned, where Wi-Fi networks are kept. */
  fun isCompanyOwned(devicePolicyManager: DevicePolicyManager, packageName: String): Boolean =
    devicePolicyManager.isDeviceOwnerApp(packageName) || devicePolicyManager.isOrganizationOwnedDeviceWithManagedProfile
}

typealias zzzx = DevicePolicyUtils

fun DevicePolicyUtils.zza(devicePolicyManager: DevicePolicyManager, packageName: String) =
  isCompanyOwned(devicePolicyManager, packageName)

/** A migration token: the attempt's name and the managed Google Play account that must be on the device. */
class MigrationToken(val name: String, val laForgeAccount: String)

/** Reads a migration token: base64url-encoded JSON with "name" and "laForgeAccount". */
object TokenParser {
  fun parse(token: String, verifier: Any?): MigrationToken =
    try {
      val json = JSONObject(String(Base64.decode(token, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)))
      MigrationToken(json.getString("name"), json.optString("laForgeAccount"))
    } catch (e: Exception) {
      throw ChainedException("Cannot parse the migration token", e)
    }
}

enum class CallerType(val apiLayer: ApiLayer) {
  COROUTINE(ApiLayer.API_LAYER_PUBLIC),
  KOTLIN_SUSPEND(ApiLayer.API_LAYER_PUBLIC_KOTLIN_SUSPEND),
}

enum class MigrationEventType {
  MIGRATION_EVENT_TYPE_INITIALIZE_CLIENT,
  MIGRATION_EVENT_TYPE_GET_MIGRATION,
  MIGRATION_EVENT_TYPE_LIST_MIGRATIONS,
  MIGRATION_EVENT_TYPE_START_MIGRATION,
}

enum class MigrationFailureReason {
  MIGRATION_FAILURE_REASON_UNSPECIFIED,
  MIGRATION_FAILURE_REASON_ADMIN_COMPONENT_NAME_NOT_ACTIVE_ADMIN,
  MIGRATION_FAILURE_REASON_ADMIN_COMPONENT_NAME_NOT_SAME_PACKAGE,
  MIGRATION_FAILURE_REASON_API_LEVEL_EXCEPTION,
  MIGRATION_FAILURE_REASON_AWAITING_MIGRATION_EXCEPTION,
  MIGRATION_FAILURE_REASON_CLOUDDPC_NOT_INSTALLED,
  MIGRATION_FAILURE_REASON_CLOUDDPC_PACKAGE_INFO_RETURNED_NULL,
  MIGRATION_FAILURE_REASON_CLOUDDPC_VERSION_TOO_OLD,
  MIGRATION_FAILURE_REASON_DEVICE_ID_MISMATCH_EXCEPTION,
  MIGRATION_FAILURE_REASON_DPC_PACKAGE_NAME_MISMATCH_EXCEPTION,
  MIGRATION_FAILURE_REASON_DPC_PACKAGE_SIGNATURE_MISMATCH_EXCEPTION,
  MIGRATION_FAILURE_REASON_EMPTY_TOKEN_EXCEPTION,
  MIGRATION_FAILURE_REASON_INTERNAL_EXCEPTION,
  MIGRATION_FAILURE_REASON_MANAGED_ACCOUNT_EXCEPTION,
  MIGRATION_FAILURE_REASON_MANAGEMENT_MODE_MISMATCH_EXCEPTION,
  MIGRATION_FAILURE_REASON_NETWORK_REMOVAL_REQUESTED_ON_COMPANY_OWNED,
  MIGRATION_FAILURE_REASON_NOTIFICATION_RECEIVER_COMPONENT_NAME_EXCEPTION,
  MIGRATION_FAILURE_REASON_NOTIFICATION_RECEIVER_DOES_NOT_SUBCLASS,
  MIGRATION_FAILURE_REASON_NOTIFICATION_RECEIVER_SERVICE_NOT_EXPORTED,
  MIGRATION_FAILURE_REASON_NULL_DEVICE_POLICY_MANAGER,
  MIGRATION_FAILURE_REASON_PACKAGE_MANAGER_SERVICES_RETURNED_NULL,
  MIGRATION_FAILURE_REASON_SECURITY_EXCEPTION,
  MIGRATION_FAILURE_REASON_TOKEN_EXPIRED_EXCEPTION,
  MIGRATION_FAILURE_REASON_TOKEN_PARSE_EXCEPTION,
  MIGRATION_FAILURE_REASON_TOKEN_SIGNATURE_EXCEPTION,
  MIGRATION_FAILURE_REASON_UNEXPECTED_MIGRATION_STATUS,
}

class MigrationEvent(fields: Map<String, Any?>) : Message(fields) {
  class Builder : Message.Builder<MigrationEvent>(::MigrationEvent) {
    fun setEventType(value: MigrationEventType) = set("eventType", value)
    fun setApiLayer(value: ApiLayer) = set("apiLayer", value)
    fun setFailureReason(value: FailureReason) = set("failureReason", value)
    fun setPendingState(value: PendingState) = set("pendingState", value)
    fun setSuccess(value: ErrorDetails) = set("success", value)
    fun setTokenName(value: String) = set("tokenName", value)
    fun setAttemptName(value: String) = set("attemptName", value)
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

object MigrationEventBuilder {
  fun create(builder: MigrationEvent.Builder) = builder
}

class FailureReason(fields: Map<String, Any?>) : Message(fields) {
  class Builder : Message.Builder<FailureReason>(::FailureReason) {
    fun setReason(value: MigrationFailureReason) = set("reason", value)
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

object FailureReasonBuilder {
  fun create(builder: FailureReason.Builder) = builder
}

class PendingState(fields: Map<String, Any?>) : Message(fields) {
  companion object {
    fun newBuilder() = Message.Builder(::PendingState)
  }
}

object PendingStateBuilder {
  fun create(builder: Message.Builder<PendingState>) = builder
}

class ErrorDetails(fields: Map<String, Any?>) : Message(fields) {
  companion object {
    fun newBuilder() = Message.Builder(::ErrorDetails)
  }
}

object ErrorBuilder {
  fun create(builder: Message.Builder<ErrorDetails>) = builder
}

/** Android Device Policy's migration service, for the migration steps that run in this app. */
class zzso(private val context: android.content.Context) {
  private val channel = zzzz.zza(context, ComponentName(ANDROID_DEVICE_POLICY, MIGRATION_SERVICE), null)

  companion object {
    private const val ANDROID_DEVICE_POLICY = "com.google.android.apps.work.clouddpc"
    private const val MIGRATION_SERVICE =
      "com.google.android.apps.work.clouddpc.vanilla.dpcmigration.services.DpcMigrationEndpointService"

    /** Tells Android Device Policy that the migration starts. */
    suspend fun zzb(service: zzso, callerType: zzaaa): Any? = throw service.channel.unavailable()

    /** Hands the device's management from [source] to [target]. */
    suspend fun zzc(
      service: zzso,
      source: ComponentName,
      target: ComponentName,
      request: DpcMigrationRequest,
      callerType: zzaaa,
    ): Any? {
      val devicePolicyManager = service.context.getSystemService(DevicePolicyManager::class.java)!!
      devicePolicyManager.transferOwnership(source, target, null)
      return null
    }
  }
}
