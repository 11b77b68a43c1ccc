/*
 * Fetches device posture from a remote service in the package CLOUDDPC_PACKAGE over a channel
 * built once in the constructor, and turns the wire reply into the public Device model. getDevice
 * wraps getDeviceAwait in a future. getDeviceAwait checks that the package is installed and
 * enabled, sends one wire request, then converts the reply section by section and returns the
 * built Device. Each call logs its progress through a FlowLogger of its own, using
 * logRequestEvents: a public-layer PENDING event at entry, a wire-layer PENDING event before the
 * request, and then a closing SUCCESS or FAILURE event. That closing event covers both layers, or
 * only the public layer when a package check fails. A StatusException from the wire stage or the
 * conversion stage goes to logFailure, which logs the failure and throws an exception chosen by
 * the status code.
 */
package com.google.android.gms.internal.amapi

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import com.google.android.gms.internal.amapi.StatusConverter.toRpcStatus
import com.google.android.managementapi.common.exceptions.InternalException
import com.google.android.managementapi.device.DeviceClient
import com.google.android.managementapi.device.model.ApplicationReport
import com.google.android.managementapi.device.model.ApplicationReport.ApplicationSource
import com.google.android.managementapi.device.model.Device
import com.google.android.managementapi.device.model.Device.ManagementMode
import com.google.android.managementapi.device.model.Device.Ownership
import com.google.android.managementapi.device.model.Device.WorkProfileState
import com.google.android.managementapi.device.model.DeviceSettings
import com.google.android.managementapi.device.model.DeviceSettings.EncryptionStatus
import com.google.android.managementapi.device.model.DeviceSettings.GooglePlayProtectVerifyAppsState
import com.google.android.managementapi.device.model.DeviceSettings.ScreenLockComplexity
import com.google.android.managementapi.device.model.GetDeviceRequest
import com.google.android.managementapi.device.model.HardwareInfo
import com.google.android.managementapi.device.model.ManagementProviderInfo
import com.google.android.managementapi.device.model.NetworkInfo
import com.google.android.managementapi.device.model.NetworkInfo.NetworkParams
import com.google.android.managementapi.device.model.NetworkInfo.NetworkParams.NetworkTransport
import com.google.android.managementapi.device.model.NetworkInfo.NetworkParams.PrivateDnsState
import com.google.android.managementapi.device.model.NetworkInfo.NetworkParams.WifiSecurityLevel
import com.google.android.managementapi.device.model.SoftwareInfo
import com.google.android.managementapi.device.model.SoftwareInfo.SystemUpdateInfo
import com.google.android.managementapi.device.model.SoftwareInfo.SystemUpdateInfo.UpdateStatus
import com.google.android.managementapi.environment.exception.AndroidDevicePolicyAppDisabledException
import com.google.android.managementapi.environment.exception.AndroidDevicePolicyAppNotInstalledException
import com.google.android.managementapi.environment.exception.AndroidDevicePolicyAppNotUpdatedException
import com.google.common.collect.ImmutableList
import com.google.common.collect.ImmutableSet
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.guava.future

/**
 * DeviceClient impl for communicating with client-side to retrieve Device.
 */
class DeviceClientImpl(context: Context) : DeviceClient {
    /**
     * Makes one FlowLogger per getDeviceAwait call. That logger's flow info links the logged
     * events, the outgoing request and the request ID carried by thrown exceptions.
     */
    private val firelogFlowFactory: FirelogFlowFactory
    /**
     * Built once in init over a single channel and reused by every request. Building it does not
     * check that the target package exists, so a missing package only shows up when getDeviceAwait
     * runs its checks.
     */
    private val wireClient: WireDeviceClient
    /**
     * Kept for the install and enabled checks, and for putting the caller's own package name on
     * each wire request.
     */
    private val context: Context

    /**
     * Read only by getDevice. getDeviceAwait runs in whatever coroutine context its caller
     * supplies.
     */
    private val dispatcher: CoroutineDispatcher

    /**
     * Constructs a new DeviceClientImpl with the specified settings.
     *
     * @param context Android context
     */
    init {
        // None of these properties has an initializer, so Kotlin requires each one to be assigned
        // exactly once in this block.
        this.context = context
        firelogFlowFactory = FirelogFlowFactory(context)
        dispatcher = Dispatchers.Default
        // The remote endpoint is named by a package plus a fully qualified class. Both are fixed
        // strings in the companion object.
        val clouddpcComponentName = ComponentName(
            CLOUDDPC_PACKAGE, CLOUDDPC_POSTURE_SERVICE_CLASS
        )
        // The settings register one service descriptor. ImmutableSet.of with a single element
        // gives a set with one entry.
        val channelSettings = ChannelSettings.newBuilder()
        val deviceHandlerServiceDescriptor = ServiceDescriptor.newBuilder()
        // The descriptor is keyed by the DEVICE_HANDLER class name.
        deviceHandlerServiceDescriptor.setClassName(DEVICE_HANDLER)
        // The descriptor is paired with the factory's default interceptor.
        deviceHandlerServiceDescriptor.setHandler(AccountSetupChannelFactory.defaultInterceptor())
        channelSettings.setServices(
            ImmutableSet.of(
                deviceHandlerServiceDescriptor.build()
            )
        )
        // The channel is created eagerly, once per DeviceClientImpl, and every later request
        // shares it through wireClient.
        val channel = AccountSetupChannelFactory.createChannel(
            context, clouddpcComponentName, channelSettings.build()
        )
        // CallOptions.DEFAULT sets no per-call options, so any deadline behind a DEADLINE_EXCEEDED
        // status is not chosen in this constructor.
        wireClient = WireDeviceClient(channel, CallOptions.DEFAULT)
    }

    /**
     * Bridges the suspend API to a ListenableFuture. Each call starts a new coroutine on
     * Dispatchers.Default, and the future completes with the Device or fails with whatever
     * getDeviceAwait throws. Cancelling the future cancels that coroutine.
     */
    override fun getDevice(request: GetDeviceRequest): ListenableFuture<Device> {
        return CoroutineScope(dispatcher).future { getDeviceAwait(request) }
    }

    override suspend fun getDeviceAwait(request: GetDeviceRequest): Device {
        // A new logger for every request, so each request gets its own flow info and request ID.
        val logger = firelogFlowFactory.createLogger(FlowTriggerPoint.GET_DEVICE)
        // Only the public layer is marked pending here. The wire layer is marked pending just
        // before the request is built, so a failed package check never leaves a wire event behind.
        logRequestEvents(logger, listOf(ApiLayer.API_LAYER_PUBLIC), RequestStatus.PENDING)

        // Check that clouddpc is installed, or else throw
        try {
            // Only the package's existence matters here. Flags 0 asks for no extra details, the
            // returned PackageInfo is thrown away, and NameNotFoundException is the signal that
            // the package is missing.
            context.packageManager.getPackageInfo(
                CLOUDDPC_PACKAGE, /* flags= */
                0
            )
        } catch (e: PackageManager.NameNotFoundException) {
            // The failure is logged for the public layer alone, matching the single pending event
            // logged so far. The reason records that the package is not installed.
            logRequestEvents(
                logger,
                listOf(ApiLayer.API_LAYER_PUBLIC),
                RequestStatus.FAILURE,
                DeviceRequestFailureDsl.builderFrom(DeviceRequestFailure.defaultInstance())
                    .apply { setReason(DeviceRequestFailureReason.DEVICE_REQUEST_FAILURE_REASON_CLOUDDPC_NOT_INSTALLED) }
                    .build()
            )
            // The NameNotFoundException is kept as the cause.
            throw AndroidDevicePolicyAppNotInstalledException(e)
        }
        // Reached only when getPackageInfo found the package.
        LOGGER.logInfo("verified clouddpcInstalled")

        // Check that clouddpc is enabled, or else throw
        when (context.packageManager.getApplicationEnabledSetting(CLOUDDPC_PACKAGE)) {
            // DEFAULT means the app follows the enabled state in its manifest, and it is treated
            // as enabled here. Any other state, such as disabled by the user or disabled until
            // used, goes to the else branch and ends the request. This check runs after the
            // install check because asking for the enabled setting of an unknown package throws
            // IllegalArgumentException instead of returning a state.
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> {} // noop
            else -> {
                // Same pattern as the install failure: one public-layer FAILURE event with the
                // not-enabled reason, then an exception that has no cause attached.
                logRequestEvents(
                    logger,
                    listOf(ApiLayer.API_LAYER_PUBLIC),
                    RequestStatus.FAILURE,
                    DeviceRequestFailureDsl.builderFrom(DeviceRequestFailure.defaultInstance())
                        .apply { setReason(DeviceRequestFailureReason.DEVICE_REQUEST_FAILURE_REASON_CLOUDDPC_NOT_ENABLED) }
                        .build()
                )
                throw AndroidDevicePolicyAppDisabledException()
            }
        }
        // From here on, both package checks have passed.
        LOGGER.logInfo("verified clouddpcEnabled")
        // Declared without a value and assigned from the try expression below. The try branch
        // yields the wire reply. The catch branch calls logFailure, which returns Nothing and
        // always throws, so the assignment can only finish with a real reply.
        val response: WireDeviceProto
        response = try {
            // After this event both layers have a pending entry, so every later outcome is logged
            // for both through apiLayers.
            logRequestEvents(logger, listOf(ApiLayer.API_LAYER_WIRE), RequestStatus.PENDING)
            // An empty request proto is built and passed through GetDeviceRequestConverter to get
            // the wire request type. Its builder is then filled with the two fields below.
            val requestProtoBuilder = GetDeviceRequestProto.newBuilder()
            val getDeviceRequestProtoBuilder = (
                GetDeviceRequestConverter.converter
                    .convert(requestProtoBuilder.build() as GetDeviceRequestProto) as WireGetDeviceRequest
                )
                .toBuilder() as GetDeviceRequestProtoBuilder
            // Attaches the same flow info that the logger uses. The outgoing request therefore
            // carries the request ID that appears in logged events and in the TimeoutException and
            // InternalException messages.
            getDeviceRequestProtoBuilder.setFlowInfo(logger.flowInfo())
            // context.packageName is the package of the app that owns the Context given to the
            // constructor.
            getDeviceRequestProtoBuilder.setPackageName(context.packageName)
            val getDeviceRequestProto = getDeviceRequestProtoBuilder.build() as WireGetDeviceRequest

            // A non-OK reply reaches this code as a StatusException and is handled in the catch
            // just below. A new ErrorMetadata is passed on every call.
            wireClient.execute(getDeviceRequestProto, ErrorMetadata())
        } catch (e: StatusException) {
            logFailure(logger, e)
        }
        try {
            // Converts the wire reply back into a DeviceProto using the reversed DeviceConverter,
            // and everything after this point reads only from convertedResponse. The surrounding
            // try catches a StatusException thrown anywhere in this second stage and sends it down
            // the same logFailure path.
            val convertedResponse = DeviceConverter.converter.reverse().convert(response) as DeviceProto
            // Each section of the reply is written into this builder in turn. Sub-objects and
            // metadata are set only when the reply reports them present, and anything not reported
            // stays unset on the builder.
            val deviceBuilder = Device.builder()

            // populate application reports
            val applicationReportBuilder = ImmutableList.builder<ApplicationReport>()
            // Each wire report becomes one ApplicationReport, in the same order. An empty reports
            // list gives an empty ImmutableList, not an unset field.
            for (applicationReport in convertedResponse.applicationReportsList) {
                val applicationReportObjectBuilder = ApplicationReport.builder()
                // The plain fields are copied as they are, with no checks.
                applicationReportObjectBuilder.setPackageName(applicationReport.packageName)
                applicationReportObjectBuilder.setVersionName(applicationReport.versionName)
                applicationReportObjectBuilder.setLongVersionCode(applicationReport.longVersionCode)
                // copyOf takes a snapshot of the fingerprint list into an ImmutableList, which
                // rejects null elements.
                applicationReportObjectBuilder.setSigningKeyCertSha256Fingerprints(
                    ImmutableList.copyOf(
                        applicationReport.signingKeyCertSha256FingerprintsList
                    )
                )
                // toTimestamp converts the wire time into the model's timestamp type, with no
                // presence check.
                applicationReportObjectBuilder.setLastUpdateTime(
                    ModelConversions.toTimestamp(applicationReport.lastUpdateTime)
                )
                // Copied as is. It is not compared with any known store package.
                applicationReportObjectBuilder.setInstallerPackageName(applicationReport.installerPackageName)
                applicationReportObjectBuilder.setApplicationSource(
                    when (applicationReport.applicationSource) {
                        // The four named sources map by name. Any other value, such as a number
                        // this enum does not recognize, becomes APPLICATION_SOURCE_UNSPECIFIED
                        // instead of failing.
                        ApplicationSourceProto.APPLICATION_SOURCE_UNSPECIFIED -> ApplicationSource.APPLICATION_SOURCE_UNSPECIFIED
                        ApplicationSourceProto.SYSTEM_APP_FACTORY_VERSION -> ApplicationSource.SYSTEM_APP_FACTORY_VERSION
                        ApplicationSourceProto.SYSTEM_APP_UPDATED_VERSION -> ApplicationSource.SYSTEM_APP_UPDATED_VERSION
                        ApplicationSourceProto.INSTALLED_FROM_PLAY_STORE -> ApplicationSource.INSTALLED_FROM_PLAY_STORE
                        else -> ApplicationSource.APPLICATION_SOURCE_UNSPECIFIED
                    }
                )
                // Each metadata field is copied only when the reply marks it present, so a field
                // without error metadata stays unset on the model. The same check-then-set pattern
                // repeats for every field and section below.
                if (applicationReport.hasPackageNameMetadata()) {
                    applicationReportObjectBuilder.setPackageNameMetadata(
                        ModelConversions.toErrorMetadata(applicationReport.packageNameMetadata)
                    )
                }
                if (applicationReport.hasVersionNameMetadata()) {
                    applicationReportObjectBuilder.setVersionNameMetadata(
                        ModelConversions.toErrorMetadata(applicationReport.versionNameMetadata)
                    )
                }
                if (applicationReport.hasLongVersionCodeMetadata()) {
                    applicationReportObjectBuilder.setLongVersionCodeMetadata(
                        ModelConversions.toErrorMetadata(applicationReport.longVersionCodeMetadata)
                    )
                }
                if (applicationReport.hasSigningKeyCertSha256FingerprintsMetadata()) {
                    applicationReportObjectBuilder.setSigningKeyCertSha256FingerprintsMetadata(
                        ModelConversions.toErrorMetadata(applicationReport.signingKeyCertSha256FingerprintsMetadata)
                    )
                }
                if (applicationReport.hasLastUpdateTimeMetadata()) {
                    applicationReportObjectBuilder.setLastUpdateTimeMetadata(
                        ModelConversions.toErrorMetadata(applicationReport.lastUpdateTimeMetadata)
                    )
                }
                if (applicationReport.hasInstallerPackageNameMetadata()) {
                    applicationReportObjectBuilder.setInstallerPackageNameMetadata(
                        ModelConversions.toErrorMetadata(applicationReport.installerPackageNameMetadata)
                    )
                }
                if (applicationReport.hasApplicationSourceMetadata()) {
                    applicationReportObjectBuilder.setApplicationSourceMetadata(
                        ModelConversions.toErrorMetadata(applicationReport.applicationSourceMetadata)
                    )
                }
                // A new builder is made for each report, so one report's values can never carry
                // over into the next.
                applicationReportBuilder.add(applicationReportObjectBuilder.build())
            }
            // Set every time, even when the list is empty. Software, hardware, network and
            // settings sections are different: they are set only when present.
            deviceBuilder.setApplicationReports(applicationReportBuilder.build())

            // populate top level device info
            deviceBuilder.setOwnership(
                when (convertedResponse.ownership) {
                    // Values map by name, and anything else falls back to OWNERSHIP_UNSPECIFIED.
                    // The management mode and work profile mappings below follow the same rule.
                    OwnershipProto.OWNERSHIP_UNSPECIFIED -> Ownership.OWNERSHIP_UNSPECIFIED
                    OwnershipProto.COMPANY_OWNED -> Ownership.COMPANY_OWNED
                    OwnershipProto.PERSONALLY_OWNED -> Ownership.PERSONALLY_OWNED
                    else -> Ownership.OWNERSHIP_UNSPECIFIED
                }
            )
            deviceBuilder.setManagementMode(
                when (convertedResponse.managementMode) {
                    ManagementModeProto.MANAGEMENT_MODE_UNSPECIFIED -> ManagementMode.MANAGEMENT_MODE_UNSPECIFIED
                    ManagementModeProto.DEVICE_OWNER -> ManagementMode.DEVICE_OWNER
                    ManagementModeProto.PROFILE_OWNER -> ManagementMode.PROFILE_OWNER
                    // Only the explicit wire value gives UNMANAGED. Unknown values give
                    // MANAGEMENT_MODE_UNSPECIFIED, so the two must not be treated as the same.
                    ManagementModeProto.UNMANAGED -> ManagementMode.UNMANAGED
                    else -> ManagementMode.MANAGEMENT_MODE_UNSPECIFIED
                }
            )
            // Copied as is. It is not compared with CLOUDDPC_PACKAGE.
            deviceBuilder.setManagementAppPackageName(convertedResponse.managementAppPackageName)
            deviceBuilder.setWorkProfileState(
                when (convertedResponse.workProfileState) {
                    WorkProfileStateProto.WORK_PROFILE_STATE_UNSPECIFIED -> WorkProfileState.WORK_PROFILE_STATE_UNSPECIFIED
                    WorkProfileStateProto.WORK_PROFILE_PRESENT -> WorkProfileState.WORK_PROFILE_PRESENT
                    WorkProfileStateProto.WORK_PROFILE_NOT_PRESENT -> WorkProfileState.WORK_PROFILE_NOT_PRESENT
                    else -> WorkProfileState.WORK_PROFILE_STATE_UNSPECIFIED
                }
            )
            // deviceId is passed to zzr unchanged. Its metadata goes through zzs near the end of
            // this block.
            deviceBuilder.zzr(convertedResponse.deviceId)

            // populate software info
            if (convertedResponse.hasSoftwareInfo()) {
                // The whole section is skipped when softwareInfo is absent. softwareInfoMetadata
                // is checked on its own afterwards, so a reply can carry error metadata for
                // software info without the object itself.
                val convertedSoftwareInfo = convertedResponse.softwareInfo
                val softwareInfoObjectBuilder = SoftwareInfo.builder()
                // Version fields are copied straight across. Their metadata is attached further
                // down, each behind its own presence check.
                softwareInfoObjectBuilder.setAndroidVersion(convertedSoftwareInfo.androidVersion)
                softwareInfoObjectBuilder.setAndroidDevicePolicyVersionCode(
                    convertedSoftwareInfo.androidDevicePolicyVersionCode
                )
                softwareInfoObjectBuilder.setAndroidDevicePolicyVersionName(
                    convertedSoftwareInfo.androidDevicePolicyVersionName
                )
                softwareInfoObjectBuilder.setAndroidSdkVersion(convertedSoftwareInfo.androidSdkVersion)
                softwareInfoObjectBuilder.setWebviewPackage(convertedSoftwareInfo.webviewPackage)
                // Both patch lists go through the same toSecurityPatchInfos conversion, the
                // published list first and then the device list.
                softwareInfoObjectBuilder.setPublishedSecurityPatchInfos(
                    ModelConversions.toSecurityPatchInfos(convertedSoftwareInfo.publishedSecurityPatchInfosList)
                )
                softwareInfoObjectBuilder.setDeviceSecurityPatchInfos(
                    ModelConversions.toSecurityPatchInfos(convertedSoftwareInfo.deviceSecurityPatchInfosList)
                )
                if (convertedSoftwareInfo.hasAndroidVersionMetadata()) {
                    softwareInfoObjectBuilder.setAndroidVersionMetadata(
                        ModelConversions.toErrorMetadata(convertedSoftwareInfo.androidVersionMetadata)
                    )
                }
                if (convertedSoftwareInfo.hasAndroidDevicePolicyVersionCodeMetadata()) {
                    softwareInfoObjectBuilder.setAndroidDevicePolicyVersionCodeMetadata(
                        ModelConversions.toErrorMetadata(convertedSoftwareInfo.androidDevicePolicyVersionCodeMetadata)
                    )
                }
                if (convertedSoftwareInfo.hasAndroidDevicePolicyVersionNameMetadata()) {
                    softwareInfoObjectBuilder.setAndroidDevicePolicyVersionNameMetadata(
                        ModelConversions.toErrorMetadata(convertedSoftwareInfo.androidDevicePolicyVersionNameMetadata)
                    )
                }
                if (convertedSoftwareInfo.hasAndroidSdkVersionMetadata()) {
                    softwareInfoObjectBuilder.setAndroidSdkVersionMetadata(
                        ModelConversions.toErrorMetadata(convertedSoftwareInfo.androidSdkVersionMetadata)
                    )
                }

                // software info / system update info
                if (convertedSoftwareInfo.hasSystemUpdateInfo()) {
                    // The nested update info is built and attached only when present. Its
                    // metadata, held at the software-info level, is checked separately after this
                    // block.
                    val convertedSystemUpdateInfo = convertedSoftwareInfo.systemUpdateInfo
                    val systemUpdateInfoObjectBuilder = SystemUpdateInfo.builder()
                    systemUpdateInfoObjectBuilder.setUpdateStatus(
                        when (convertedSystemUpdateInfo.updateStatus) {
                            // Five statuses map by name. Anything not listed falls back to
                            // UPDATE_STATUS_UNKNOWN, which is also where the explicit unknown
                            // value goes.
                            UpdateStatusProto.UPDATE_STATUS_UNKNOWN -> UpdateStatus.UPDATE_STATUS_UNKNOWN
                            UpdateStatusProto.UP_TO_DATE -> UpdateStatus.UP_TO_DATE
                            UpdateStatusProto.UNKNOWN_UPDATE_AVAILABLE -> UpdateStatus.UNKNOWN_UPDATE_AVAILABLE
                            UpdateStatusProto.SECURITY_UPDATE_AVAILABLE -> UpdateStatus.SECURITY_UPDATE_AVAILABLE
                            UpdateStatusProto.OS_UPDATE_AVAILABLE -> UpdateStatus.OS_UPDATE_AVAILABLE
                            else -> UpdateStatus.UPDATE_STATUS_UNKNOWN
                        }
                    )
                    // The received time is converted without a presence check, unlike the two
                    // metadata fields that follow.
                    systemUpdateInfoObjectBuilder.setUpdateReceivedTime(
                        ModelConversions.toTimestamp(convertedSystemUpdateInfo.updateReceivedTime)
                    )
                    if (convertedSystemUpdateInfo.hasUpdateStatusMetadata()) {
                        systemUpdateInfoObjectBuilder.setUpdateStatusMetadata(
                            ModelConversions.toErrorMetadata(convertedSystemUpdateInfo.updateStatusMetadata)
                        )
                    }
                    if (convertedSystemUpdateInfo.hasUpdateReceivedTimeMetadata()) {
                        systemUpdateInfoObjectBuilder.setUpdateReceivedTimeMetadata(
                            ModelConversions.toErrorMetadata(convertedSystemUpdateInfo.updateReceivedTimeMetadata)
                        )
                    }
                    // Attached only after its status, time and metadata are all set.
                    softwareInfoObjectBuilder.setSystemUpdateInfo(systemUpdateInfoObjectBuilder.build())
                }
                // Checked whether or not systemUpdateInfo itself was present.
                if (convertedSoftwareInfo.hasSystemUpdateInfoMetadata()) {
                    softwareInfoObjectBuilder.setSystemUpdateInfoMetadata(
                        ModelConversions.toErrorMetadata(convertedSoftwareInfo.systemUpdateInfoMetadata)
                    )
                }
                if (convertedSoftwareInfo.hasWebviewPackageMetadata()) {
                    softwareInfoObjectBuilder.setWebviewPackageMetadata(
                        ModelConversions.toErrorMetadata(convertedSoftwareInfo.webviewPackageMetadata)
                    )
                }
                if (convertedSoftwareInfo.hasPublishedSecurityPatchInfosMetadata()) {
                    softwareInfoObjectBuilder.setPublishedSecurityPatchInfosMetadata(
                        ModelConversions.toErrorMetadata(convertedSoftwareInfo.publishedSecurityPatchInfosMetadata)
                    )
                }
                if (convertedSoftwareInfo.hasDeviceSecurityPatchInfosMetadata()) {
                    softwareInfoObjectBuilder.setDeviceSecurityPatchInfosMetadata(
                        ModelConversions.toErrorMetadata(convertedSoftwareInfo.deviceSecurityPatchInfosMetadata)
                    )
                }
                // Attached last, once every nested field and every metadata field has been set on
                // the software builder.
                deviceBuilder.setSoftwareInfo(softwareInfoObjectBuilder.build())
            }
            if (convertedResponse.hasSoftwareInfoMetadata()) {
                deviceBuilder.setSoftwareInfoMetadata(
                    ModelConversions.toErrorMetadata(convertedResponse.softwareInfoMetadata)
                )
            }

            // populate hardware info
            if (convertedResponse.hasHardwareInfo()) {
                // Seven string fields are copied. The serial goes through zza and its metadata
                // through zzi, while the other six use named setters.
                val convertedHardwareInfo = convertedResponse.hardwareInfo
                val hardwareInfoObjectBuilder = HardwareInfo.builder()
                hardwareInfoObjectBuilder.setBrand(convertedHardwareInfo.brand)
                hardwareInfoObjectBuilder.setHardware(convertedHardwareInfo.hardware)
                hardwareInfoObjectBuilder.setManufacturer(convertedHardwareInfo.manufacturer)
                hardwareInfoObjectBuilder.setModel(convertedHardwareInfo.model)
                hardwareInfoObjectBuilder.setDevice(convertedHardwareInfo.device)
                hardwareInfoObjectBuilder.setProduct(convertedHardwareInfo.product)
                hardwareInfoObjectBuilder.zza(convertedHardwareInfo.serial)
                if (convertedHardwareInfo.hasBrandMetadata()) {
                    hardwareInfoObjectBuilder.setBrandMetadata(
                        ModelConversions.toErrorMetadata(convertedHardwareInfo.brandMetadata)
                    )
                }
                if (convertedHardwareInfo.hasHardwareMetadata()) {
                    hardwareInfoObjectBuilder.setHardwareMetadata(
                        ModelConversions.toErrorMetadata(convertedHardwareInfo.hardwareMetadata)
                    )
                }
                if (convertedHardwareInfo.hasManufacturerMetadata()) {
                    hardwareInfoObjectBuilder.setManufacturerMetadata(
                        ModelConversions.toErrorMetadata(convertedHardwareInfo.manufacturerMetadata)
                    )
                }
                if (convertedHardwareInfo.hasModelMetadata()) {
                    hardwareInfoObjectBuilder.setModelMetadata(
                        ModelConversions.toErrorMetadata(convertedHardwareInfo.modelMetadata)
                    )
                }
                if (convertedHardwareInfo.hasDeviceMetadata()) {
                    hardwareInfoObjectBuilder.setDeviceMetadata(
                        ModelConversions.toErrorMetadata(convertedHardwareInfo.deviceMetadata)
                    )
                }
                if (convertedHardwareInfo.hasProductMetadata()) {
                    hardwareInfoObjectBuilder.setProductMetadata(
                        ModelConversions.toErrorMetadata(convertedHardwareInfo.productMetadata)
                    )
                }
                if (convertedHardwareInfo.hasSerialMetadata()) {
                    hardwareInfoObjectBuilder.zzi(
                        ModelConversions.toErrorMetadata(convertedHardwareInfo.serialMetadata)
                    )
                }
                // Attached only after all seven metadata checks have run.
                deviceBuilder.setHardwareInfo(hardwareInfoObjectBuilder.build())
            }
            // Checked on its own, so hardware metadata can be set even when hardwareInfo was
            // absent.
            if (convertedResponse.hasHardwareInfoMetadata()) {
                deviceBuilder.setHardwareInfoMetadata(
                    ModelConversions.toErrorMetadata(convertedResponse.hardwareInfoMetadata)
                )
            }
            // The reports list was set near the top of this block. Its metadata is attached here,
            // behind its own presence check.
            if (convertedResponse.hasApplicationReportsMetadata()) {
                deviceBuilder.setApplicationReportsMetadata(
                    ModelConversions.toErrorMetadata(convertedResponse.applicationReportsMetadata)
                )
            }

            // populate network info
            if (convertedResponse.hasNetworkInfo()) {
                // Nested two levels deep: each NetworkParams entry holds a list of transports, and
                // each level is collected into its own ImmutableList.
                val convertedNetworkInfo = convertedResponse.networkInfo
                val networkInfoObjectBuilder = NetworkInfo.builder()
                val networkParamsListBuilder = ImmutableList.builder<NetworkParams>()
                // Each wire entry becomes one model NetworkParams. Order is kept because
                // ImmutableList.Builder keeps insertion order.
                for (networkParams in convertedNetworkInfo.networkParamsList) {
                    val networkParamsObjectBuilder = NetworkParams.builder()
                    // Every branch of the mapping yields a non-null constant, and ImmutableList
                    // rejects null elements anyway.
                    val networkTransportListBuilder =
                        ImmutableList.builder<NetworkTransport>()
                    // Exactly one element is added per wire transport, so the lengths match and
                    // duplicates are kept. For example, wire values WIFI, VPN, VPN give the list
                    // [WIFI, VPN, VPN].
                    for (networkTransport in networkParams.networkTransportList) {
                        val convertedNetworkTransport = when (networkTransport) {
                            // Ten transports map by name. Anything else, such as an unrecognized
                            // number, becomes NETWORK_TRANSPORT_UNSPECIFIED.
                            NetworkTransportProto.NETWORK_TRANSPORT_UNSPECIFIED -> NetworkTransport.NETWORK_TRANSPORT_UNSPECIFIED
                            NetworkTransportProto.WIFI -> NetworkTransport.WIFI
                            NetworkTransportProto.CELLULAR -> NetworkTransport.CELLULAR
                            NetworkTransportProto.USB -> NetworkTransport.USB
                            NetworkTransportProto.BLUETOOTH -> NetworkTransport.BLUETOOTH
                            NetworkTransportProto.ETHERNET -> NetworkTransport.ETHERNET
                            NetworkTransportProto.LOWPAN -> NetworkTransport.LOWPAN
                            NetworkTransportProto.THREAD -> NetworkTransport.THREAD
                            NetworkTransportProto.WIFI_AWARE -> NetworkTransport.WIFI_AWARE
                            NetworkTransportProto.VPN -> NetworkTransport.VPN
                            else -> NetworkTransport.NETWORK_TRANSPORT_UNSPECIFIED
                        }
                        networkTransportListBuilder.add(convertedNetworkTransport)
                    }
                    networkParamsObjectBuilder.setNetworkTransport(
                        networkTransportListBuilder.build()
                    )
                    networkParamsObjectBuilder.setWifiSecurityLevel(
                        when (networkParams.wifiSecurityLevel) {
                            // Unknown levels fall back to WIFI_SECURITY_UNSPECIFIED. The level is
                            // set for every entry, whatever its transports are.
                            WifiSecurityLevelProto.WIFI_SECURITY_UNSPECIFIED -> WifiSecurityLevel.WIFI_SECURITY_UNSPECIFIED
                            WifiSecurityLevelProto.OPEN -> WifiSecurityLevel.OPEN
                            WifiSecurityLevelProto.PERSONAL -> WifiSecurityLevel.PERSONAL
                            WifiSecurityLevelProto.ENTERPRISE_EAP -> WifiSecurityLevel.ENTERPRISE_EAP
                            WifiSecurityLevelProto.ENTERPRISE_192 -> WifiSecurityLevel.ENTERPRISE_192
                            else -> WifiSecurityLevel.WIFI_SECURITY_UNSPECIFIED
                        }
                    )
                    networkParamsObjectBuilder.setPrivateDnsState(
                        when (networkParams.privateDnsState) {
                            // Only ACTIVE and INACTIVE carry a state. Every other value, listed or
                            // not, becomes PRIVATE_DNS_STATE_UNSPECIFIED.
                            PrivateDnsStateProto.PRIVATE_DNS_STATE_UNSPECIFIED -> PrivateDnsState.PRIVATE_DNS_STATE_UNSPECIFIED
                            PrivateDnsStateProto.ACTIVE -> PrivateDnsState.ACTIVE
                            PrivateDnsStateProto.INACTIVE -> PrivateDnsState.INACTIVE
                            else -> PrivateDnsState.PRIVATE_DNS_STATE_UNSPECIFIED
                        }
                    )
                    if (networkParams.hasNetworkTransportMetadata()) {
                        networkParamsObjectBuilder.setNetworkTransportMetadata(
                            ModelConversions.toErrorMetadata(networkParams.networkTransportMetadata)
                        )
                    }
                    if (networkParams.hasWifiSecurityLevelMetadata()) {
                        networkParamsObjectBuilder.setWifiSecurityLevelMetadata(
                            ModelConversions.toErrorMetadata(networkParams.wifiSecurityLevelMetadata)
                        )
                    }
                    if (networkParams.hasPrivateDnsStateMetadata()) {
                        networkParamsObjectBuilder.setPrivateDnsStateMetadata(
                            ModelConversions.toErrorMetadata(networkParams.privateDnsStateMetadata)
                        )
                    }
                    // Built per entry, after its transports, its enums and its three optional
                    // metadata fields.
                    networkParamsListBuilder.add(networkParamsObjectBuilder.build())
                }
                // An empty networkParamsList gives an empty list on the model, not an unset field.
                networkInfoObjectBuilder.setNetworkParams(networkParamsListBuilder.build())
                if (convertedNetworkInfo.hasNetworkParamsMetadata()) {
                    networkInfoObjectBuilder.setNetworkParamsMetadata(
                        ModelConversions.toErrorMetadata(convertedNetworkInfo.networkParamsMetadata)
                    )
                }
                deviceBuilder.setNetworkInfo(networkInfoObjectBuilder.build())
            }
            // Checked on its own, so network metadata can be set without a networkInfo object.
            if (convertedResponse.hasNetworkInfoMetadata()) {
                deviceBuilder.setNetworkInfoMetadata(
                    ModelConversions.toErrorMetadata(convertedResponse.networkInfoMetadata)
                )
            }

            // populate device settings
            if (convertedResponse.hasDeviceSettings()) {
                // Three enums are mapped by name, each with an UNSPECIFIED fallback, and then
                // their metadata is copied when present.
                val convertedDeviceSettings = convertedResponse.deviceSettings
                val deviceSettingsObjectBuilder = DeviceSettings.builder()
                deviceSettingsObjectBuilder.setScreenLockComplexity(
                    when (convertedDeviceSettings.screenLockComplexity) {
                        ScreenLockComplexityProto.COMPLEXITY_UNSPECIFIED -> ScreenLockComplexity.COMPLEXITY_UNSPECIFIED
                        ScreenLockComplexityProto.NONE -> ScreenLockComplexity.NONE
                        ScreenLockComplexityProto.LOW -> ScreenLockComplexity.LOW
                        ScreenLockComplexityProto.MEDIUM -> ScreenLockComplexity.MEDIUM
                        ScreenLockComplexityProto.HIGH -> ScreenLockComplexity.HIGH
                        else -> ScreenLockComplexity.COMPLEXITY_UNSPECIFIED
                    }
                )
                deviceSettingsObjectBuilder.setEncryptionStatus(
                    when (convertedDeviceSettings.encryptionStatus) {
                        // The two ACTIVE_ variants stay separate from plain ACTIVE. Unlisted
                        // values fall back to ENCRYPTION_STATUS_UNSPECIFIED.
                        EncryptionStatusProto.ENCRYPTION_STATUS_UNSPECIFIED -> EncryptionStatus.ENCRYPTION_STATUS_UNSPECIFIED
                        EncryptionStatusProto.UNSUPPORTED -> EncryptionStatus.UNSUPPORTED
                        EncryptionStatusProto.INACTIVE -> EncryptionStatus.INACTIVE
                        EncryptionStatusProto.ACTIVATING -> EncryptionStatus.ACTIVATING
                        EncryptionStatusProto.ACTIVE -> EncryptionStatus.ACTIVE
                        EncryptionStatusProto.ACTIVE_DEFAULT_KEY -> EncryptionStatus.ACTIVE_DEFAULT_KEY
                        EncryptionStatusProto.ACTIVE_PER_USER -> EncryptionStatus.ACTIVE_PER_USER
                        else -> EncryptionStatus.ENCRYPTION_STATUS_UNSPECIFIED
                    }
                )
                deviceSettingsObjectBuilder.setGooglePlayProtectVerifyAppsState(
                    when (convertedDeviceSettings.googlePlayProtectVerifyAppsState) {
                        // The verify-apps state maps by name. ENFORCED_BY_POLICY stays separate
                        // from ENABLED.
                        GooglePlayProtectVerifyAppsStateProto.GOOGLE_PLAY_PROTECT_VERIFY_APPS_STATE_UNSPECIFIED -> GooglePlayProtectVerifyAppsState.GOOGLE_PLAY_PROTECT_VERIFY_APPS_STATE_UNSPECIFIED
                        GooglePlayProtectVerifyAppsStateProto.ENABLED -> GooglePlayProtectVerifyAppsState.ENABLED
                        GooglePlayProtectVerifyAppsStateProto.DISABLED -> GooglePlayProtectVerifyAppsState.DISABLED
                        GooglePlayProtectVerifyAppsStateProto.ENFORCED_BY_POLICY -> GooglePlayProtectVerifyAppsState.ENFORCED_BY_POLICY
                        else -> GooglePlayProtectVerifyAppsState.GOOGLE_PLAY_PROTECT_VERIFY_APPS_STATE_UNSPECIFIED
                    }
                )
                if (convertedDeviceSettings.hasScreenLockComplexityMetadata()) {
                    deviceSettingsObjectBuilder.setScreenLockComplexityMetadata(
                        ModelConversions.toErrorMetadata(convertedDeviceSettings.screenLockComplexityMetadata)
                    )
                }
                if (convertedDeviceSettings.hasEncryptionStatusMetadata()) {
                    deviceSettingsObjectBuilder.setEncryptionStatusMetadata(
                        ModelConversions.toErrorMetadata(convertedDeviceSettings.encryptionStatusMetadata)
                    )
                }
                if (convertedDeviceSettings.hasGooglePlayProtectVerifyAppsStateMetadata()) {
                    deviceSettingsObjectBuilder.setGooglePlayProtectVerifyAppsStateMetadata(
                        ModelConversions.toErrorMetadata(convertedDeviceSettings.googlePlayProtectVerifyAppsStateMetadata)
                    )
                }
                // Attached only after the three enums and their metadata are set.
                deviceBuilder.setDeviceSettings(deviceSettingsObjectBuilder.build())
            }
            // From here down, top-level metadata for both sections and plain fields is gathered,
            // each behind its own presence check.
            if (convertedResponse.hasDeviceSettingsMetadata()) {
                deviceBuilder.setDeviceSettingsMetadata(
                    ModelConversions.toErrorMetadata(convertedResponse.deviceSettingsMetadata)
                )
            }
            if (convertedResponse.hasOwnershipMetadata()) {
                deviceBuilder.setOwnershipMetadata(
                    ModelConversions.toErrorMetadata(convertedResponse.ownershipMetadata)
                )
            }
            if (convertedResponse.hasManagementModeMetadata()) {
                deviceBuilder.setManagementModeMetadata(
                    ModelConversions.toErrorMetadata(convertedResponse.managementModeMetadata)
                )
            }
            if (convertedResponse.hasManagementAppPackageNameMetadata()) {
                deviceBuilder.setManagementAppPackageNameMetadata(
                    ModelConversions.toErrorMetadata(convertedResponse.managementAppPackageNameMetadata)
                )
            }
            if (convertedResponse.hasWorkProfileStateMetadata()) {
                deviceBuilder.setWorkProfileStateMetadata(
                    ModelConversions.toErrorMetadata(convertedResponse.workProfileStateMetadata)
                )
            }

            // populate management provider info
            if (convertedResponse.hasManagementProviderInfo()) {
                // Only businessName is copied into ManagementProviderInfo.
                val convertedManagementProviderInfo = convertedResponse.managementProviderInfo
                val managementProviderInfoObjectBuilder = ManagementProviderInfo.builder()
                managementProviderInfoObjectBuilder.setBusinessName(convertedManagementProviderInfo.businessName)
                deviceBuilder.setManagementProviderInfo(managementProviderInfoObjectBuilder.build())
            }
            // Checked separately from the object above, so this metadata can appear on its own.
            if (convertedResponse.hasManagementProviderInfoMetadata()) {
                deviceBuilder.setManagementProviderInfoMetadata(
                    ModelConversions.toErrorMetadata(convertedResponse.managementProviderInfoMetadata)
                )
            }
            if (convertedResponse.hasDeviceIdMetadata()) {
                // Metadata for the device ID goes through zzs, which pairs with the zzr call used
                // for the ID itself.
                deviceBuilder.zzs(ModelConversions.toErrorMetadata(convertedResponse.deviceIdMetadata))
            }
            // build() runs before SUCCESS is logged. A StatusException thrown while converting or
            // building is therefore logged only as a failure, never after a success event.
            val device = deviceBuilder.build()
            // Logs SUCCESS for both layers in apiLayers order, wire first. okStatus reaches only
            // the wire event, because logRequestEvents drops rpcStatus for every other layer.
            logRequestEvents(
                logger,
                apiLayers,
                RequestStatus.SUCCESS,
                rpcStatus = StatusConverter.okStatus
            )
            // The only normal exit. Every other path through this method ends in a throw.
            return device
        } catch (e: StatusException) {
            // Handled the same way as a failure of the wire call. Because logFailure returns
            // Nothing, this branch needs no return value.
            logFailure(logger, e)
        }
    }

    /**
     * Declares the checked exceptions for Java callers. In the body below, each branch of the
     * status switch throws exactly one of SecurityException,
     * AndroidDevicePolicyAppNotUpdatedException, TimeoutException or InternalException.
     */
    @Throws(
        AndroidDevicePolicyAppNotInstalledException::class,
        AndroidDevicePolicyAppNotUpdatedException::class,
        AndroidDevicePolicyAppDisabledException::class,
        SecurityException::class,
        TimeoutException::class,
        InternalException::class
    )
    /**
     * Always throws, which is why it returns Nothing. The status code picks both the logged
     * failure reason and the exception type. Every branch logs for both layers in apiLayers and
     * attaches e.toRpcStatus() to the wire event.
     */
    private fun logFailure(logger: FlowLogger, e: StatusException): Nothing {
        // The warning, with the full cause, is written before any branch logs its event or throws.
        LOGGER.logWarningWithCause("gRPC call to CloudDPC failed", e)
        when (e.status.code) {
            Status.Code.PERMISSION_DENIED -> {
                // Logged with the security-exception reason before the exception is thrown.
                logRequestEvents(
                    logger,
                    apiLayers,
                    RequestStatus.FAILURE,
                    DeviceRequestFailureDsl.builderFrom(DeviceRequestFailure.defaultInstance())
                        .apply { setReason(DeviceRequestFailureReason.DEVICE_REQUEST_FAILURE_REASON_SECURITY_EXCEPTION) }
                        .build(),
                    e.toRpcStatus()
                )
                // The message is fixed, and the StatusException is not attached as the cause.
                throw SecurityException("Permission denied.")
            }

            Status.Code.UNIMPLEMENTED -> {
                // If the device endpoint is not implemented, then we have an outdated ADP.
                logRequestEvents(
                    logger,
                    apiLayers,
                    RequestStatus.FAILURE,
                    DeviceRequestFailureDsl.builderFrom(DeviceRequestFailure.defaultInstance())
                        .apply { setReason(DeviceRequestFailureReason.DEVICE_REQUEST_FAILURE_REASON_API_NOT_IMPLEMENTED) }
                        .build(),
                    e.toRpcStatus()
                )
                // The StatusException is kept as the cause.
                throw AndroidDevicePolicyAppNotUpdatedException(e)
            }

            Status.Code.DEADLINE_EXCEEDED -> {
                // Logged with the deadline reason before the timeout is thrown.
                logRequestEvents(
                    logger,
                    apiLayers,
                    RequestStatus.FAILURE,
                    DeviceRequestFailureDsl.builderFrom(DeviceRequestFailure.defaultInstance())
                        .apply { setReason(DeviceRequestFailureReason.DEVICE_REQUEST_FAILURE_REASON_DEADLINE_EXCEEDED) }
                        .build(),
                    e.toRpcStatus()
                )
                // The message includes the request ID so the timeout can be matched with the
                // logged events. For example, a flow whose requestId is r1 gives "Timeout
                // exceeded. [Request ID: r1]".
                throw TimeoutException(
                    "Timeout exceeded. [Request ID: " + logger.flowInfo().requestId + "]"
                )
            }

            else -> {
                // Every other code lands here, such as UNAVAILABLE or INTERNAL. The reason is the
                // generic internal one, and setDetail keeps the numeric code alongside it.
                logRequestEvents(
                    logger,
                    apiLayers,
                    RequestStatus.FAILURE,
                    DeviceRequestFailureDsl.builderFrom(DeviceRequestFailure.defaultInstance())
                        .apply {
                            setReason(DeviceRequestFailureReason.DEVICE_REQUEST_FAILURE_REASON_INTERNAL_EXCEPTION)
                            // Records the gRPC number, for example 14 for UNAVAILABLE or 13 for
                            // INTERNAL.
                            setDetail(e.status.code.value())
                        }
                        .build(),
                    e.toRpcStatus()
                )
                // Keeps both the original exception and the request ID from this call's flow.
                throw InternalException(e, logger.flowInfo().requestId)
            }
        }
    }

    /**
     * Builds a DeviceRequestEvent with the given data, and logs it.
     *
     * @param logger context to use for logging the event
     * @param apiLayers the [ApiLayer]s to log an event for
     * @param requestStatus the [RequestStatus]
     * @param failure the [DeviceRequestFailure]
     * @param rpcStatus the [RpcStatus], if applicable
     */
    private fun logRequestEvents(
        logger: FlowLogger,
        apiLayers: Iterable<ApiLayer>,
        requestStatus: RequestStatus,
        failure: DeviceRequestFailure = DeviceRequestFailureDsl.builderFrom(DeviceRequestFailure.defaultInstance())
            .apply { setReason(DeviceRequestFailureReason.DEVICE_REQUEST_FAILURE_REASON_UNSPECIFIED) }
            .build(),
        rpcStatus: RpcStatus? = null
    ) {
        // Emits one event per layer, in the iteration order of apiLayers, and an empty iterable
        // logs nothing. A new builder is made on each pass, so fields from one layer's event never
        // carry into the next.
        for (apiLayer in apiLayers) {
            val firelogEventBuilder =
                FirelogEventDsl.builderFrom(FirelogEventFactory.defaultInstance())
            // Every event from this client uses the device-request category.
            firelogEventBuilder.setEventCategory(EventCategory.DEVICE_REQUEST_EVENT)
            val deviceRequestEventBuilder = DeviceRequestEvent.newBuilder()
            deviceRequestEventBuilder.setApiLayer(apiLayer)
            // Exactly one of pending, success or failure is set. The failure argument is read only
            // for FAILURE, so for PENDING and SUCCESS calls the UNSPECIFIED default is built but
            // never used.
            when (requestStatus) {
                RequestStatus.PENDING -> deviceRequestEventBuilder.setPending(
                    DeviceRequestPending.newBuilder().build() as DeviceRequestPending
                )
                RequestStatus.SUCCESS -> deviceRequestEventBuilder.setSuccess(
                    DeviceRequestSuccess.newBuilder().build() as DeviceRequestSuccess
                )
                RequestStatus.FAILURE -> deviceRequestEventBuilder.setFailure(failure)
            }
            firelogEventBuilder.setDeviceRequestEvent(deviceRequestEventBuilder.build() as DeviceRequestEvent)
            // rpcStatus is attached only to the wire-layer event, and only when one was given.
            // With apiLayers, the public event carries none. With a list holding only the public
            // layer, it is never attached.
            if (apiLayer == ApiLayer.API_LAYER_WIRE && rpcStatus != null) {
                firelogEventBuilder.setRpcStatus(rpcStatus)
            }
            // Sent to the logger that createLogger made for this request.
            logger.logEvent(firelogEventBuilder.build())
        }
    }

    companion object {
        /**
         * Tag for the info and warning logs. It is separate from the per-request FlowLogger
         * events.
         */
        private val LOGGER = LoggerFactory.create("AndroidDeviceManagementApiDeviceClient")
        /**
         * Used by the install check, by the enabled check, and as the package of the remote
         * service component.
         */
        private val CLOUDDPC_PACKAGE: String = "com.google.android.apps.work.clouddpc"
        /**
         * Class of the remote service named together with CLOUDDPC_PACKAGE when the channel is
         * built.
         */
        private val CLOUDDPC_POSTURE_SERVICE_CLASS: String =
            "com.google.android.apps.work.clouddpc.vanilla.deviceposture.services.DevicePostureEndpointService"
        /**
         * Class name registered as the channel's single service descriptor.
         */
        private val DEVICE_HANDLER: String =
            "com.google.android.managementapi.device.proto.wire.ClientDeviceHandler"

        /**
         * Its order sets the order of the closing events: wire first, then public. It is used for
         * every outcome once the wire stage has started, while the earlier package-check failures
         * pass a list with the public layer only.
         */
        private val apiLayers = listOf(
            ApiLayer.API_LAYER_WIRE, ApiLayer.API_LAYER_PUBLIC
        )
    }
}
