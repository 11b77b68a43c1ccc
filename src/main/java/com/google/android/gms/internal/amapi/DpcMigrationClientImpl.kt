/*
 * Wraps a gRPC channel to the Android Device Policy migration endpoint so that an app holding
 * device or profile owner status can read and start DPC migration attempts. Each public entry
 * point comes in a future-returning form and a suspend form, and both forms share one private
 * worker. Each worker creates a fresh flow logger, so every event from one operation shares that
 * logger's flow data. Events are written at the caller's API layer and at the wire layer, around
 * the RPC. The start path runs a fixed series of local checks before any RPC is sent, and it logs
 * a failure event before each exception it throws.
 */
package com.google.android.gms.internal.amapi

import android.accounts.AccountManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import com.google.android.gms.internal.amapi.StatusConverter.toRpcStatus
import com.google.android.managementapi.dpcmigration.DpcMigrationAndroidDevicePolicyNotInstalledException
import com.google.android.managementapi.dpcmigration.DpcMigrationAndroidDevicePolicyNotUpToDateException
import com.google.android.managementapi.dpcmigration.DpcMigrationApiLevelException
import com.google.android.managementapi.dpcmigration.DpcMigrationAwaitingMigrationException
import com.google.android.managementapi.dpcmigration.DpcMigrationClient
import com.google.android.managementapi.dpcmigration.DpcMigrationDeviceIdMismatchException
import com.google.android.managementapi.dpcmigration.DpcMigrationDpcPackageNameMismatchException
import com.google.android.managementapi.dpcmigration.DpcMigrationDpcPackageSignatureMismatchException
import com.google.android.managementapi.dpcmigration.DpcMigrationInternalException
import com.google.android.managementapi.dpcmigration.DpcMigrationManagedAccountException
import com.google.android.managementapi.dpcmigration.DpcMigrationManagementModeMismatchException
import com.google.android.managementapi.dpcmigration.DpcMigrationTokenExpiredException
import com.google.android.managementapi.dpcmigration.DpcMigrationTokenParseException
import com.google.android.managementapi.dpcmigration.DpcMigrationTokenSignatureException
import com.google.android.managementapi.dpcmigration.DpcMigrationUnknownException
import com.google.android.managementapi.dpcmigration.DpcMigrationWifiRemovalRequestedOnCompanyOwnedDeviceException
import com.google.android.managementapi.dpcmigration.model.DpcMigrationAttempt
import com.google.android.managementapi.dpcmigration.model.DpcMigrationRequest
import com.google.android.managementapi.dpcmigration.model.GetDpcMigrationAttemptRequest
import com.google.android.managementapi.notification.NotificationReceiverService
import com.google.common.util.concurrent.ListenableFuture

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.guava.future

/** [DpcMigrationClient] that talks to the Android Device Policy migration service over gRPC. */
class DpcMigrationClientImpl(context: Context) : DpcMigrationClient {

  /**
   * Stub for the migration endpoint service. All three RPCs go through it, and each call passes a
   * fresh ErrorMetadata.
   */
  private val grpcClient: ProtoRpcClient
  /**
   * Kept for package, PackageManager and AccountManager lookups during the start checks.
   */
  private val context: Context
  /**
   * Assigned only after the null check in init, so every method can use it without a null check.
   */
  private val devicePolicyManager: DevicePolicyManager
  /**
   * The calling app's own package name. The owner checks and the notification receiver check
   * compare against it.
   */
  private val packageName: String
  /**
   * Each operation asks this factory for a new logger, so separate calls get separate flow data.
   */
  private val flowLoggerFactory: FirelogFlowFactory
  /**
   * Each call to createScope builds a scope on this dispatcher, so every future-returning API runs
   * its work on the Default pool.
   */
  private val dispatcher: CoroutineDispatcher

  /**
   * The steps run in a fixed order: flowLoggerFactory must be assigned before the
   * null-DevicePolicyManager branch, because that branch uses it to log a failure event before it
   * throws.
   */
  init {
    // The channel targets a named service component inside the Android Device Policy package. No
    // RPC is made during construction.
    val channel =
      ChannelUtils.createChannel(
        context,
        ComponentName(CLOUDDPC_PACKAGE_NAME, CLOUDDPC_DPCMIGRATION_ENDPOINT_SERVICE),
        null,
      )
    this.context = context
    flowLoggerFactory = FirelogFlowFactory(context)
    dispatcher = Dispatchers.Default
    grpcClient = ProtoRpcClient(channel, CallOptions.DEFAULT)
    // When no DevicePolicyManager is available, construction fails: one INITIALIZE_CLIENT failure
    // event is logged at the public layer, and then IllegalStateException is thrown, so no
    // half-built client escapes.
    val dpm = ContextCompat.getSystemService(context, DevicePolicyManager::class.java)
    if (dpm == null) {
      val exception = IllegalStateException("DevicePolicyManager is null")
      emitEvent(
        flowLogger = flowLoggerFactory.createLogger(FlowTriggerPoint.DPC_MIGRATION),
        eventType = MigrationEventType.MIGRATION_EVENT_TYPE_INITIALIZE_CLIENT,
        apiLayer = ApiLayer.API_LAYER_PUBLIC,
        isPending = false,
        isSuccess = false,
        failureReason = MigrationFailureReason.MIGRATION_FAILURE_REASON_NULL_DEVICE_POLICY_MANAGER,
        tokenName = null,
        attemptName = null,
        rpcStatus = null,
      )
      throw exception
    }
    devicePolicyManager = dpm
    packageName = context.packageName
  }

  /**
   * Shared body of both getMigrationAttempt forms. It logs a pending event at the caller layer and
   * then at the wire layer, and it calls getAttempt. On a StatusException it logs one failure on
   * the wire and caller layers and throws. On success it logs wire success and then caller
   * success. It returns null when the response carries no attempt.
   */
  private suspend fun fetchMigrationAttempt(
    request: GetDpcMigrationAttemptRequest,
    callerType: CallerType,
  ): DpcMigrationAttempt? {
    val flowLogger = flowLoggerFactory.createLogger(FlowTriggerPoint.DPC_MIGRATION)
    var eventType = MigrationEventType.MIGRATION_EVENT_TYPE_GET_MIGRATION
    emitEvents(
      flowLogger = flowLogger,
      eventType = eventType,
      apiLayers = listOf(callerType.apiLayer),
      isPending = true,
      isSuccess = false,
      failureReason = null,
      tokenName = null,
      attemptName = request.name,
      rpcStatus = null,
    )
    // This flow data is attached to the outgoing request, so the remote side can link its handling
    // to this logger's events.
    val followData: FlowData = flowLogger.flowData

    // The public request is first put into a GetRequestProto and then converted into the wire
    // request. The non-null assertion means a null conversion result throws NullPointerException
    // before any event is logged for the wire layer.
    val getRequest = GetRequestProto.newBuilder().apply { setName(request.name) }.build()
    val requestProto = GetRequestConverter.CONVERTER.convert(getRequest)!!.toBuilder()
    requestProto.setFlowData(followData)
    val response: AttemptResponse
    try {
      emitEvents(
        flowLogger = flowLogger,
        eventType = eventType,
        apiLayers = listOf(ApiLayer.API_LAYER_WIRE),
        isPending = true,
        isSuccess = false,
        failureReason = null,
        tokenName = null,
        attemptName = request.name,
        rpcStatus = null,
      )
      // Any StatusException from this call is caught below. Other exceptions are not caught, so
      // they reach the caller without a failure event.
      response = grpcClient.getAttempt(requestProto.build(), ErrorMetadata())
    } catch (e: StatusException) {
      LOG.logWarningWithCause("getMigrationAttempt gRPC call to CloudDPC failed", e)
      // One emitEvents call with both layers writes two failure events, wire first and then the
      // caller layer. Only the wire event carries the RPC status.
      val apiDpcApiLayers =
        listOf(ApiLayer.API_LAYER_WIRE, callerType.apiLayer)
      // A permission-denied status becomes a SecurityException through throwPermissionDenied.
      // Every other status becomes DpcMigrationInternalException, with the StatusException as its
      // cause.
      if (e.status == Status.PERMISSION_DENIED) {
        emitEvents(
          flowLogger = flowLogger,
          eventType = eventType,
          apiLayers = apiDpcApiLayers,
          isPending = false,
          isSuccess = false,
          failureReason = MigrationFailureReason.MIGRATION_FAILURE_REASON_SECURITY_EXCEPTION,
          tokenName = null,
          attemptName = request.name,
          rpcStatus = e.toRpcStatus(),
        )
        throwPermissionDenied()
      } else {
        emitEvents(
          flowLogger = flowLogger,
          eventType = eventType,
          apiLayers = apiDpcApiLayers,
          isPending = false,
          isSuccess = false,
          failureReason = MigrationFailureReason.MIGRATION_FAILURE_REASON_INTERNAL_EXCEPTION,
          tokenName = null,
          attemptName = request.name,
          rpcStatus = e.toRpcStatus(),
        )
        throw DpcMigrationInternalException(e)
      }
    }
    // Success is logged in two separate calls, wire and then caller, so the ok RPC status is
    // attached only to the wire-layer event.
    emitEvents(
      flowLogger = flowLogger,
      eventType = eventType,
      apiLayers = listOf(ApiLayer.API_LAYER_WIRE),
      isPending = false,
      isSuccess = true,
      failureReason = null,
      tokenName = null,
      attemptName = request.name,
      rpcStatus = StatusConverter.okStatus,
    )
    emitEvents(
      flowLogger = flowLogger,
      eventType = eventType,
      apiLayers = listOf(callerType.apiLayer),
      isPending = false,
      isSuccess = true,
      failureReason = null,
      tokenName = null,
      attemptName = request.name,
      rpcStatus = null,
    )
    // An absent attempt is treated as "not found" and returns null instead of throwing. A present
    // attempt is mapped to the internal model and then to the public DpcMigrationAttempt.
    return if (response.hasDpcMigrationAttempt()) {
      val attemptProto = response.dpcMigrationAttempt
      AttemptConverter.convert(AttemptProtoMapper.convert(attemptProto))
    } else {
      null
    }
  }

  /**
   * A new scope is made for each call, and the suspend worker runs inside a Guava future. The
   * event caller layer is tagged COROUTINE.
   */
  override fun getMigrationAttempt(getMigrationAttemptRequest: GetDpcMigrationAttemptRequest) =
    createScope().future { fetchMigrationAttempt(getMigrationAttemptRequest, CallerType.COROUTINE) }

  /**
   * Suspends on the caller's own coroutine context, with no scope of its own, and tags events as
   * KOTLIN_SUSPEND.
   */
  override suspend fun getMigrationAttemptAwait(
    getDpcMigrationAttemptRequest: GetDpcMigrationAttemptRequest,
  ) = fetchMigrationAttempt(getDpcMigrationAttemptRequest, CallerType.KOTLIN_SUSPEND)

  /**
   * Shared body of both listMigrationAttempts forms. Its logging pattern matches
   * fetchMigrationAttempt, except that no attempt name is logged and success is written to both
   * layers in one call.
   */
  private suspend fun fetchMigrationAttempts(
    callerType: CallerType,
  ): List<DpcMigrationAttempt> {
    val flowLogger = flowLoggerFactory.createLogger(FlowTriggerPoint.DPC_MIGRATION)
    val eventType = MigrationEventType.MIGRATION_EVENT_TYPE_LIST_MIGRATIONS
    emitEvents(
      flowLogger = flowLogger,
      eventType = eventType,
      apiLayers = listOf(callerType.apiLayer),
      isPending = true,
      isSuccess = false,
      failureReason = null,
      tokenName = null,
      attemptName = null,
      rpcStatus = null,
    )
    // The list request carries only flow data. No filter or paging fields are set here.
    val request = AttemptRequestProto.newBuilder().apply { setFlowData(flowLogger.flowData) }.build()
    val response: ListResponse
    // The layer list is built before the try, so the failure branches and the success event all
    // use it. With it, success writes the wire event (with the ok status) and then the
    // caller-layer event (without it).
    val apiDpcApiLayers: List<ApiLayer> = listOf(ApiLayer.API_LAYER_WIRE, callerType.apiLayer)
    try {
      emitEvents(
        flowLogger = flowLogger,
        eventType = eventType,
        apiLayers = listOf(ApiLayer.API_LAYER_WIRE),
        isPending = true,
        isSuccess = false,
        failureReason = null,
        tokenName = null,
        attemptName = null,
        rpcStatus = null,
      )
      // throwPermissionDenied returns Nothing, so every catch branch ends in a throw, and the
      // compiler treats response as assigned after the try.
      response = grpcClient.listAttempts(request, ErrorMetadata())
    } catch (e: StatusException) {
      LOG.logWarningWithCause("listDpcMigrationAttempts gRPC call to CloudDPC failed", e)
      // The status is converted once and reused by whichever failure branch runs.
      val status = e.toRpcStatus()
      if (e.status == Status.PERMISSION_DENIED) {
        emitEvents(
          flowLogger = flowLogger,
          eventType = eventType,
          apiLayers = apiDpcApiLayers,
          isPending = false,
          isSuccess = false,
          failureReason = MigrationFailureReason.MIGRATION_FAILURE_REASON_SECURITY_EXCEPTION,
          tokenName = null,
          attemptName = null,
          rpcStatus = status,
        )
        throwPermissionDenied()
      } else {
        emitEvents(
          flowLogger = flowLogger,
          eventType = eventType,
          apiLayers = apiDpcApiLayers,
          isPending = false,
          isSuccess = false,
          failureReason = MigrationFailureReason.MIGRATION_FAILURE_REASON_INTERNAL_EXCEPTION,
          tokenName = null,
          attemptName = null,
          rpcStatus = status,
        )
        throw DpcMigrationInternalException(e)
      }
    }
    emitEvents(
      flowLogger = flowLogger,
      eventType = eventType,
      apiLayers = apiDpcApiLayers,
      isPending = false,
      isSuccess = true,
      failureReason = null,
      tokenName = null,
      attemptName = null,
      rpcStatus = StatusConverter.okStatus,
    )
    // The whole ListResponse goes to the converter, which builds the returned list.
    return AttemptConverter.convertList(response)
  }

  /**
   * Future form: a fresh scope on the Default dispatcher, with COROUTINE as the logged caller
   * layer.
   */
  override fun listMigrationAttempts(): ListenableFuture<List<DpcMigrationAttempt>> =
    createScope().future { fetchMigrationAttempts(CallerType.COROUTINE) }

  /**
   * Suspend form: runs in the caller's coroutine and logs KOTLIN_SUSPEND.
   */
  override suspend fun listMigrationAttemptsAwait(): List<DpcMigrationAttempt> {
    return fetchMigrationAttempts(CallerType.KOTLIN_SUSPEND)
  }

  /**
   * Runs every local precondition in order, and the first one that fails logs a START_MIGRATION
   * failure and throws. The order is: non-empty token, owner status, admin component, notification
   * receiver component, installed and current Android Device Policy, no Wi-Fi removal on
   * company-owned devices, token parse, and managed account present. Only then is the
   * startMigration RPC sent. The response flags are mapped to a typed exception, and otherwise the
   * converted attempt is returned.
   */
  private suspend fun startMigration(
    notificationServiceComponentName: ComponentName,
    adminComponentName: ComponentName,
    migrationRequest: DpcMigrationRequest,
    callerType: CallerType,
  ): DpcMigrationAttempt {
    val flowLogger = flowLoggerFactory.createLogger(FlowTriggerPoint.DPC_MIGRATION)
    // The token name is read first on a best-effort basis, so the events logged before the real
    // parse below can carry it. A ChainedException leaves the default in place instead of failing
    // here.
    var tokenName = ""
    try {
      tokenName = TokenParser.parse(migrationRequest.migrationToken, null).name!!
    } catch (e: ChainedException) {
      // If we can't parse the token, we leave tokenName = "" as default value.
    }
    // This pending event at the caller layer is logged before any validation, so every later
    // failure event follows a pending one in the same flow.
    emitEvent(
      flowLogger = flowLogger,
      eventType = MigrationEventType.MIGRATION_EVENT_TYPE_START_MIGRATION,
      apiLayer = callerType.apiLayer,
      isPending = true,
      isSuccess = false,
      failureReason = null,
      tokenName = tokenName,
      attemptName = null,
      rpcStatus = null,
    )
    // The empty-token check comes before the owner check, so an empty token is reported as an
    // argument error even for an app that owns nothing.
    if (migrationRequest.migrationToken.isEmpty()) {
      reportFailure(
        flowLogger,
        callerType,
        MigrationFailureReason.MIGRATION_FAILURE_REASON_EMPTY_TOKEN_EXCEPTION,
        tokenName,
      )
      throw IllegalArgumentException("Migration token cannot be empty.")
    } else if (!devicePolicyManager.isDeviceOwnerApp(packageName) &&
      !devicePolicyManager.isProfileOwnerApp(packageName)
    ) {
      // Being either device owner or profile owner is enough. If the app is neither, a
      // SECURITY_EXCEPTION reason is logged and a SecurityException is thrown.
      reportFailure(
        flowLogger,
        callerType,
        MigrationFailureReason.MIGRATION_FAILURE_REASON_SECURITY_EXCEPTION,
        tokenName,
      )
      throwPermissionDenied()
    }
    // The admin component is checked before the notification receiver, so an admin problem is the
    // one reported when both components are wrong.
    verifyAdminComponent(adminComponentName, tokenName, flowLogger, callerType)
    // [START DpcMigrationClient#migrateDeviceManagementToAndroidManagementApi#notificationReceiver]
    if (notificationServiceComponentName.packageName != packageName) {
      // The receiver must live in the caller's own package. For example, a component in any other
      // package fails here, before any class loading is tried.
      reportComponentFailure(
        flowLogger,
        callerType,
        tokenName,
        MigrationFailureReason
          .MIGRATION_FAILURE_REASON_NOTIFICATION_RECEIVER_COMPONENT_NAME_EXCEPTION,
      )
      throw IllegalArgumentException(
        "notificationReceiverComponentName should " + "have packageName=" + packageName,
      )
    }
    val notificationServiceClass =
      try {
        // Loads the class named by the component, to confirm that it exists in this process. A
        // missing class is logged with the same component-name reason as a package mismatch.
        Class.forName(notificationServiceComponentName.className)
      } catch (e: ClassNotFoundException) {
        reportComponentFailure(
          flowLogger,
          callerType,
          tokenName,
          MigrationFailureReason
            .MIGRATION_FAILURE_REASON_NOTIFICATION_RECEIVER_COMPONENT_NAME_EXCEPTION,
        )
        throw IllegalArgumentException(
          "Cannot find class notificationReceiverComponentName " + "refers to",
          e,
        )
      }
    // The class must be NotificationReceiverService or a subclass of it. Any other class is
    // rejected with the DOES_NOT_SUBCLASS reason.
    if (!NotificationReceiverService::class.java.isAssignableFrom(notificationServiceClass)) {
      reportComponentFailure(
        flowLogger,
        callerType,
        tokenName,
        MigrationFailureReason
          .MIGRATION_FAILURE_REASON_NOTIFICATION_RECEIVER_DOES_NOT_SUBCLASS,
      )
      throw IllegalArgumentException(
        "notificationReceiverComponentName should refer to a " +
          "component name which is subclass of NotificationReceiverService.",
      )
    }

    // Verify that the NotificationReceiverService is registered in the manifest
    val packageInfo = context.packageManager?.getPackageInfo(context.packageName,
      PackageManager.GET_SERVICES)
    // A null PackageManager or a null service list both end at the null check below. A package
    // with no declared services at all also gives null here.
    val services = packageInfo?.services

    if (services == null) {
      reportComponentFailure(
        flowLogger,
        callerType,
        tokenName,
        MigrationFailureReason
          .MIGRATION_FAILURE_REASON_PACKAGE_MANAGER_SERVICES_RETURNED_NULL,
      )
      throw IllegalStateException(
        "Trying to get list of services of the current app from PackageManager returned null.")
    }
    var isRegisteredAndExported = false
    // createRelative expands a service name that starts with "." against its package, so relative
    // and full manifest names both match. A match only counts when the service is exported, and
    // the first exported match ends the loop.
    for (s in services) {
      if ((notificationServiceComponentName ==
          ComponentName.createRelative(s.packageName, s.name))
        && s.exported) {
        LOG.logInfo("verified notificationReceiverComponentName")
        isRegisteredAndExported = true
        break
      }
    }
    if (!isRegisteredAndExported) {
      reportComponentFailure(
        flowLogger,
        callerType,
        tokenName,
        MigrationFailureReason
          .MIGRATION_FAILURE_REASON_NOTIFICATION_RECEIVER_SERVICE_NOT_EXPORTED,
      )
      throw IllegalArgumentException(
        "notificationReceiverComponentName must be a service " +
          "which is registered in the manifest and exported.",
      )
    }
    // [END DpcMigrationClient#migrateDeviceManagementToAndroidManagementApi#notificationReceiver]

    // [START DpcMigrationClient#migrateDeviceManagementToAndroidManagementApi#upToDateCloudDpc]
    val cloudDpcPackageInfo: PackageInfo? =
      try {
        // A NameNotFoundException means Android Device Policy is not installed. It is logged with
        // the NOT_INSTALLED reason and thrown as the matching exception.
        context.packageManager.getPackageInfo(CLOUDDPC_PACKAGE_NAME, 0)
      } catch (ex: PackageManager.NameNotFoundException) {
        reportFailure(
          flowLogger,
          callerType,
          MigrationFailureReason.MIGRATION_FAILURE_REASON_CLOUDDPC_NOT_INSTALLED,
          tokenName,
        )
        throw DpcMigrationAndroidDevicePolicyNotInstalledException
      }
    // A null package info is reported as not up to date, with its own PACKAGE_INFO_RETURNED_NULL
    // reason, because no version can be read.
    if (cloudDpcPackageInfo == null) {
      reportFailure(
        flowLogger,
        callerType,
        MigrationFailureReason
          .MIGRATION_FAILURE_REASON_CLOUDDPC_PACKAGE_INFO_RETURNED_NULL,
        tokenName,
      )
      throw DpcMigrationAndroidDevicePolicyNotUpToDateException(
        "There was an error in getting the version code of Android Device Policy.",
      )
    }
    LOG.logInfo("Clouddpc version code : " + cloudDpcPackageInfo.longVersionCode)
    // The version check is strict. For example, version code 1913049 fails with NotUpToDate, and
    // 1913050 or higher passes.
    if (cloudDpcPackageInfo.longVersionCode < MINIMUM_CLOUD_DPC_VERSION_CODE) {
      reportFailure(
        flowLogger,
        callerType,
        MigrationFailureReason.MIGRATION_FAILURE_REASON_CLOUDDPC_VERSION_TOO_OLD,
        tokenName,
      )
      throw DpcMigrationAndroidDevicePolicyNotUpToDateException(
        "Android Device Policy is not up to date.",
      )
    }
    LOG.logInfo("verified upToDateCloudDpcInstalled")
    // [END DpcMigrationClient#migrateDeviceManagementToAndroidManagementApi#upToDateCloudDpc]

    // [START DpcMigrationClient#migrateDeviceManagementToAndroidManagementApi#
    // noNetworkRemovalRequestedOnCompanyOwned]
    val isCompanyOwned = DevicePolicyUtils.isCompanyOwned(devicePolicyManager, packageName)

    // Only the combination fails. A company-owned device with no configured Wi-Fi networks passes,
    // and a personally owned device passes whatever networks are listed.
    if (isCompanyOwned && migrationRequest.configuredWifiNetworks.isNotEmpty()) {
      reportFailure(
        flowLogger,
        callerType,
        MigrationFailureReason
          .MIGRATION_FAILURE_REASON_NETWORK_REMOVAL_REQUESTED_ON_COMPANY_OWNED,
        tokenName,
      )
      throw DpcMigrationWifiRemovalRequestedOnCompanyOwnedDeviceException
    }
    LOG.logInfo("Verified noNetworkRemovalRequestedOnCompanyOwned")
    // [END
    // DpcMigrationClient#migrateDeviceManagementToAndroidManagementApi#noNetworkRemovalRequestedOnCompanyOwned]

    // [START accessWifiStatePermission]
    LOG.logInfo("verified accessWifiStatePermission")
    // [END accessWifiStatePermission]

    // [START DpcMigrationClient#migrateDeviceManagementToAndroidManagementApi#parseAndId]
    val parsedMigrationToken: MigrationToken =
      try {
        // This is the parse whose failure counts. It is logged with an empty token name because no
        // name could be read, and it throws DpcMigrationTokenParseException.
        TokenParser.parse(migrationRequest.migrationToken, null)
      } catch (e: ChainedException) {
        reportFailure(
          flowLogger,
          callerType,
          MigrationFailureReason.MIGRATION_FAILURE_REASON_TOKEN_PARSE_EXCEPTION,
          "",
        )
        throw DpcMigrationTokenParseException
      }
    // [END DpcMigrationClient#migrateDeviceManagementToAndroidManagementApi#parseAndId]
    // [START DpcMigrationClient#migrateDeviceManagementToAndroidManagementApi#checkMngdAccount]
    val accountManager = AccountManager.get(context)
    // Only accounts of this one type are searched for the managed account named in the token.
    val gmsAccountsOnDevice = accountManager.getAccountsByType("com.google.work")
    val expectedMngdAccountName: String = parsedMigrationToken.laForgeAccount
    // A token with an empty account name fails at once with ManagedAccountException, without
    // looking at the device accounts.
    if (expectedMngdAccountName.isNotEmpty()) {
      // The first account whose name exactly equals the token's account runs the RPC and returns
      // from inside the loop. The loop only finishes when nothing matched.
      for (account in gmsAccountsOnDevice) {
        if (account.name == expectedMngdAccountName) {
          LOG.logInfo("verified laForgeAccount")
          // The start request is built from the public request, both component names, and this
          // flow's data.
          val startRequest =
            AttemptConverter.toStartRequest(
              migrationRequest,
              notificationServiceComponentName,
              adminComponentName,
              flowLogger.flowData,
            )
          val response: StartResponse
          try {
            emitEvent(
              flowLogger = flowLogger,
              eventType = MigrationEventType.MIGRATION_EVENT_TYPE_START_MIGRATION,
              apiLayer = ApiLayer.API_LAYER_WIRE,
              isPending = true,
              isSuccess = false,
              failureReason = null,
              tokenName = tokenName,
              attemptName = null,
              rpcStatus = null,
            )
            // Only StatusException is caught. It logs a wire failure with the status, then a
            // caller-layer failure without it, and then throws DpcMigrationInternalException.
            response = grpcClient.startMigration(startRequest, ErrorMetadata())
          } catch (e: StatusException) {
            LOG.logWarningWithCause("startDpcMigration gRPC call to CloudDPC failed", e)
            val status = e.toRpcStatus()
            emitEvent(
              flowLogger = flowLogger,
              eventType = MigrationEventType.MIGRATION_EVENT_TYPE_START_MIGRATION,
              apiLayer = ApiLayer.API_LAYER_WIRE,
              isPending = false,
              isSuccess = false,
              failureReason = MigrationFailureReason.MIGRATION_FAILURE_REASON_INTERNAL_EXCEPTION,
              tokenName = tokenName,
              attemptName = null,
              rpcStatus = status,
            )
            reportFailure(
              flowLogger,
              callerType,
              MigrationFailureReason.MIGRATION_FAILURE_REASON_INTERNAL_EXCEPTION,
              tokenName,
            )
            throw DpcMigrationInternalException(e)
          }
          // Wire success here only means the RPC returned. The response's own success flag is
          // checked next.
          emitEvent(
            flowLogger = flowLogger,
            eventType = MigrationEventType.MIGRATION_EVENT_TYPE_START_MIGRATION,
            apiLayer = ApiLayer.API_LAYER_WIRE,
            isPending = false,
            isSuccess = true,
            failureReason = null,
            tokenName = tokenName,
            attemptName = null,
            rpcStatus = StatusConverter.okStatus,
          )
          // When the server reports failure, the first true flag in a fixed priority order picks
          // the logged reason. For example, if both isTokenParseError and isTokenExpired are set,
          // the token-parse reason wins.
          if (!response.isSuccess) {
            var failureReason = MigrationFailureReason.MIGRATION_FAILURE_REASON_UNSPECIFIED
            when {
              response.isTokenParseError -> {
                failureReason =
                  MigrationFailureReason.MIGRATION_FAILURE_REASON_TOKEN_PARSE_EXCEPTION
              }
              response.isTokenSignatureError -> {
                failureReason =
                  MigrationFailureReason.MIGRATION_FAILURE_REASON_TOKEN_SIGNATURE_EXCEPTION
              }
              response.isApiLevelError -> {
                failureReason = MigrationFailureReason.MIGRATION_FAILURE_REASON_API_LEVEL_EXCEPTION
              }
              response.isDeviceIdMismatch -> {
                failureReason =
                  MigrationFailureReason.MIGRATION_FAILURE_REASON_DEVICE_ID_MISMATCH_EXCEPTION
              }
              response.isManagementModeMismatch -> {
                failureReason =
                  MigrationFailureReason
                    .MIGRATION_FAILURE_REASON_MANAGEMENT_MODE_MISMATCH_EXCEPTION
              }
              response.isDpcPackageNameMismatch -> {
                failureReason =
                  MigrationFailureReason
                    .MIGRATION_FAILURE_REASON_DPC_PACKAGE_NAME_MISMATCH_EXCEPTION
              }
              response.isDpcPackageSignatureMismatch -> {
                failureReason =
                  MigrationFailureReason
                    .MIGRATION_FAILURE_REASON_DPC_PACKAGE_SIGNATURE_MISMATCH_EXCEPTION
              }
              response.isAwaitingMigration -> {
                failureReason =
                  MigrationFailureReason.MIGRATION_FAILURE_REASON_AWAITING_MIGRATION_EXCEPTION
              }
              response.isTokenExpired -> {
                failureReason =
                  MigrationFailureReason.MIGRATION_FAILURE_REASON_TOKEN_EXPIRED_EXCEPTION
              }
            }
            reportFailure(flowLogger, callerType, failureReason, tokenName)
            // This uses the same order as the when above, so the thrown exception always matches
            // the logged reason. When no flag is set, the logged reason is UNSPECIFIED and
            // DpcMigrationUnknownException is thrown.
            throw when {
              response.isTokenParseError -> DpcMigrationTokenParseException
              response.isTokenSignatureError -> DpcMigrationTokenSignatureException
              response.isApiLevelError -> DpcMigrationApiLevelException
              response.isDeviceIdMismatch -> DpcMigrationDeviceIdMismatchException
              response.isManagementModeMismatch -> DpcMigrationManagementModeMismatchException
              response.isDpcPackageNameMismatch -> DpcMigrationDpcPackageNameMismatchException
              response.isDpcPackageSignatureMismatch ->
                DpcMigrationDpcPackageSignatureMismatchException
              response.isAwaitingMigration -> DpcMigrationAwaitingMigrationException
              response.isTokenExpired -> DpcMigrationTokenExpiredException
              else -> DpcMigrationUnknownException
            }
          }
          // The attempt proto is mapped to the internal model and then converted to the public
          // type. These are the same two steps used when getting an attempt.
          val attempt = AttemptProtoMapper.convert(response.dpcMigrationAttempt)
          val migrationAttempt: DpcMigrationAttempt =
            AttemptConverter.convert(attempt)
          val receivedMigrationStatus = migrationAttempt.state
          var reportFailureReason: MigrationFailureReason? = null
          // Any state other than PREPARING_FOR_MIGRATION is only logged as a warning and recorded
          // as an UNEXPECTED_MIGRATION_STATUS failure. The attempt is still returned, and no
          // exception is thrown.
          if (receivedMigrationStatus !=
            DpcMigrationAttempt.State.PREPARING_FOR_MIGRATION
          ) {
            val errorMessage =
              "Expected state for DpcMigrationAttempt is " +
                "PREPARING_FOR_MIGRATION, but it was $receivedMigrationStatus"
            LOG.logWarning(errorMessage)
            reportFailureReason =
              MigrationFailureReason.MIGRATION_FAILURE_REASON_UNEXPECTED_MIGRATION_STATUS
          }
          // The final caller-layer event counts as success only when the state check above set no
          // failure reason.
          emitEvent(
            flowLogger = flowLogger,
            eventType = MigrationEventType.MIGRATION_EVENT_TYPE_START_MIGRATION,
            apiLayer = callerType.apiLayer,
            isPending = false,
            isSuccess = reportFailureReason == null,
            failureReason = reportFailureReason,
            tokenName = tokenName,
            attemptName = null,
            rpcStatus = null,
          )
          // Returning here skips the account-not-found failure after the loop.
          return migrationAttempt
        }
      }
    } else {
      // This is logged with the name from the parsed token instead of the earlier best-effort
      // tokenName.
      reportFailure(
        flowLogger,
        callerType,
        MigrationFailureReason.MIGRATION_FAILURE_REASON_MANAGED_ACCOUNT_EXCEPTION,
        parsedMigrationToken.name,
      )
      throw DpcMigrationManagedAccountException(
        "The migration token is invalid as it does not contain a Managed " + "Google Play Account name.",
      )
    }
    // Control reaches this point only when the account list held no account with the expected
    // name, including when the list is empty.
    reportFailure(
      flowLogger,
      callerType,
      MigrationFailureReason.MIGRATION_FAILURE_REASON_MANAGED_ACCOUNT_EXCEPTION,
      parsedMigrationToken.name,
    )
    throw DpcMigrationManagedAccountException(
      "The Managed Google Play Account that was expected on the device was not found: " +
        expectedMngdAccountName,
    )
    // [END DpcMigrationClient#migrateDeviceManagementToAndroidManagementApi#checkMngdAccount]
  }

  /**
   * Future form of the start flow. It runs on a fresh Default-dispatcher scope and logs COROUTINE
   * as the caller layer.
   */
  override fun migrateDeviceManagementToAndroidManagementApi(
    notificationServiceComponentName: ComponentName,
    adminComponentName: ComponentName,
    migrationRequest: DpcMigrationRequest,
  ) =
    createScope().future {
      startMigration(
        notificationServiceComponentName,
        adminComponentName,
        migrationRequest,
        CallerType.COROUTINE,
      )
    }

  /**
   * Suspend form of the start flow. It runs in the caller's coroutine and logs KOTLIN_SUSPEND.
   */
  override suspend fun migrateDeviceManagementToAndroidManagementApiAwait(
    notificationServiceComponentName: ComponentName,
    adminComponentName: ComponentName,
    migrationRequest: DpcMigrationRequest,
  ) =
    startMigration(
      notificationServiceComponentName,
      adminComponentName,
      migrationRequest,
      CallerType.KOTLIN_SUSPEND,
    )

  /**
   * A new scope is built on every call. Nothing in this class keeps or cancels it, so each
   * future's lifetime is bounded only by its own work.
   */
  private fun createScope(): CoroutineScope = CoroutineScope(dispatcher)

  /**
   * Checks that the admin component belongs to the calling app and is currently an active admin.
   * Each failure logs a reason specific to that failure before throwing IllegalArgumentException.
   */
  private fun verifyAdminComponent(
    adminComponentName: ComponentName,
    tokenName: String,
    flowLogger: FlowLogger,
    callerType: CallerType,
  ) {
    // [START DpcMigrationClient#migrateDeviceManagementToAndroidManagementApi#adminComponentName]
    if (context.packageName != adminComponentName.packageName) {
      reportFailure(
        flowLogger,
        callerType,
        MigrationFailureReason
          .MIGRATION_FAILURE_REASON_ADMIN_COMPONENT_NAME_NOT_SAME_PACKAGE,
        tokenName,
      )
      throw IllegalArgumentException(
        "adminComponentName must belong to the " + "same package as the calling app.",
      )
    }
    // A null active-admin list is treated as empty, so the component is rejected when the system
    // reports no admins.
    val activeAdmins: List<ComponentName>? = devicePolicyManager.getActiveAdmins()
    if (!(activeAdmins ?: emptyList()).contains(adminComponentName)) {
      reportFailure(
        flowLogger,
        callerType,
        MigrationFailureReason
          .MIGRATION_FAILURE_REASON_ADMIN_COMPONENT_NAME_NOT_ACTIVE_ADMIN,
        tokenName,
      )
      throw IllegalArgumentException("adminComponentName must be an active admin.")
    }
    // [END DpcMigrationClient#migrateDeviceManagementToAndroidManagementApi#adminComponentName]
    LOG.logInfo("Verified adminComponentName")
  }

  /**
   * Writes one START_MIGRATION failure event at the caller's layer, with no RPC status and no
   * attempt name.
   */
  private fun reportFailure(
    flowLogger: FlowLogger,
    callerType: CallerType,
    failureReason: MigrationFailureReason,
    tokenName: String,
  ) {
    emitEvent(
      flowLogger = flowLogger,
      eventType = MigrationEventType.MIGRATION_EVENT_TYPE_START_MIGRATION,
      apiLayer = callerType.apiLayer,
      isPending = false,
      isSuccess = false,
      failureReason = failureReason,
      tokenName = tokenName,
      attemptName = null,
      rpcStatus = null,
    )
  }

  /**
   * Writes the same event as reportFailure, but takes its arguments in a different order. The
   * start path uses it for notification receiver component failures.
   */
  private fun reportComponentFailure(
    flowLogger: FlowLogger,
    callerType: CallerType,
    tokenName: String,
    migrationFailureReason: MigrationFailureReason,
  ) {
    emitEvent(
      flowLogger = flowLogger,
      eventType = MigrationEventType.MIGRATION_EVENT_TYPE_START_MIGRATION,
      apiLayer = callerType.apiLayer,
      isPending = false,
      isSuccess = false,
      failureReason = migrationFailureReason,
      tokenName = tokenName,
      attemptName = null,
      rpcStatus = null,
    )
  }

  /**
   * Builds and logs one event for each listed layer, in list order, so a two-layer list gives two
   * events that share all other fields. The pending and success flags only add empty marker
   * messages, and a failure reason is attached only when it is given.
   */
  private fun emitEvents(
    flowLogger: FlowLogger,
    eventType: MigrationEventType,
    apiLayers: Iterable<ApiLayer>,
    isPending: Boolean,
    isSuccess: Boolean,
    failureReason: MigrationFailureReason?,
    tokenName: String?,
    attemptName: String?,
    rpcStatus: RpcStatus?,
  ) {
    for (apiLayer in apiLayers) {
      val migrationEvent =
        MigrationEvent.newBuilder()
          .let { MigrationEventBuilder.create(it) }
          .apply {
            setEventType(eventType)
            setApiLayer(apiLayer)
            // A null failure reason leaves the field unset, so pending and success events carry no
            // reason.
            if (failureReason != null) {
              setFailureReason(
                FailureReason.newBuilder().let { FailureReasonBuilder.create(it) }.apply {
                  setReason(failureReason)
                }.build()
              )
            }
            // When isPending is true, an empty PendingState message marks the event as in
            // progress.
            if (isPending) {
              setPendingState(
                PendingState.newBuilder()
                  .let { PendingStateBuilder.create(it) }
                  .build()
              )
            }
            // When isSuccess is true, an empty ErrorDetails message is set as the success marker.
            if (isSuccess) {
              setSuccess(ErrorDetails.newBuilder().let { ErrorBuilder.create(it) }.build())
            }
            if (tokenName != null) {
              setTokenName(tokenName)
            }
            if (attemptName != null) {
              setAttemptName(attemptName)
            }
          }
          .build()
      // The event fields are also written to the local log, in three lines, before the event is
      // sent.
      LOG.logInfo(
        "sending event " +
          "type=$eventType, " +
          "apiLayer=$apiLayer, " +
          "failureReason=$failureReason, " +
          "isPending=$isPending, " +
          "isSuccess=$isSuccess"
      )
      LOG.logInfo("with tokenName=$tokenName, attemptName=$attemptName")
      LOG.logInfo("with flow id ${flowLogger.flowData.flowId}")
      val event =
        FirelogEventFactory.newBuilder()
          .let { FirelogEventBuilder.create(it) }
          .apply {
            setEventCategory(EventCategory.DPC_MIGRATION_EVENT)
            setMigrationEvent(migrationEvent)
            // The RPC status is only attached to wire-layer events.
            if (apiLayer == ApiLayer.API_LAYER_WIRE) {
              // Pending wire events pass a null status, so they carry no RPC status even though
              // they are on the wire layer.
              if (rpcStatus != null) {
                setRpcStatus(rpcStatus)
              }
            }
          }
      // Each event is sent through the logger that belongs to the flow, so all events of one
      // operation share its flow data.
      flowLogger.log(event.build())
    }
  }

  /**
   * The Nothing return type tells the compiler that control never continues after a call. This
   * lets callers use it as the last statement of a catch branch or else branch.
   */
  private fun throwPermissionDenied(): Nothing {
    throw SecurityException(
      "Permission denied. " +
        "The most likely cause is that the caller is not a Device Owner or a\n" +
        " Profile Owner (or, where applicable, a previous Device Owner or " +
        "Profile Owner)",
    )
  }

  /**
   * Wraps a single layer in a one-item list and calls emitEvents. The start path and the init path
   * use it.
   */
  private fun emitEvent(
    flowLogger: FlowLogger,
    eventType: MigrationEventType,
    apiLayer: ApiLayer,
    isPending: Boolean,
    isSuccess: Boolean,
    failureReason: MigrationFailureReason?,
    tokenName: String?,
    attemptName: String?,
    rpcStatus: RpcStatus?,
  ) =
    emitEvents(
      flowLogger = flowLogger,
      eventType = eventType,
      apiLayers = listOf(apiLayer),
      isPending = isPending,
      isSuccess = isSuccess,
      failureReason = failureReason,
      tokenName = tokenName,
      attemptName = null,
      rpcStatus = rpcStatus,
    )

  companion object {
    // One logger tag, shared by every instance, for the local log lines written here.
    private val LOG = LoggerFactory.create("AndroidDeviceManagementApiDpcMigrationClient")
    private const val CLOUDDPC_PACKAGE_NAME = "com.google.android.apps.work.clouddpc"
    private const val CLOUDDPC_DPCMIGRATION_ENDPOINT_SERVICE =
      "com.google.android.apps.work.clouddpc.vanilla.dpcmigration.services.DpcMigrationEndpointService"
    // The lowest Android Device Policy long version code accepted before migration starts. The
    // comparison is strict less-than, so a version equal to this value passes.
    private const val MINIMUM_CLOUD_DPC_VERSION_CODE = 1913050L
  }
}
