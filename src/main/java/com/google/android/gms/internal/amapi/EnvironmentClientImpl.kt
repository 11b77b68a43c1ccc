/*
 * Reports and prepares the device-policy environment through two back ends. For reads,
 * getEnvironmentImpl may answer NOT_INSTALLED locally; otherwise it asks environmentAmapiClient
 * and maps the reply's ordinals onto an Environment. For prepares, an optional notification
 * receiver is checked and a channel to it opened, devicePostureGmsClient is awaited, its status
 * code is either thrown as a typed exception or passed on, and then environmentAmapiClient is
 * asked. Each call gets its own flow logger, and companion helpers record PENDING, SUCCESS or
 * FAILURE events for each API layer. The suspend and future variants share the same private
 * implementations.
 */
package com.google.android.gms.internal.amapi

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

import com.google.android.gms.auth.managed.deviceposture.DeviceSecurityPostureClient
import com.google.android.gms.auth.managed.deviceposture.PrepareEnvironmentCallback
import com.google.android.gms.auth.managed.deviceposture.PrepareEnvironmentException
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.UnsupportedApiCallException
import com.google.android.gms.tasks.Task
import com.google.android.managementapi.common.exceptions.InternalException
import com.google.android.managementapi.common.exceptions.InvalidArgumentException
import com.google.android.managementapi.common.model.Role
import com.google.android.managementapi.environment.EnvironmentClient
import com.google.android.managementapi.environment.exception.AndroidDevicePolicyAppNotUpdatedException
import com.google.android.managementapi.environment.exception.AndroidDevicePolicyInstallConsentDeclinedException
import com.google.android.managementapi.environment.exception.AndroidDevicePolicyInstallConsentDismissedException
import com.google.android.managementapi.environment.exception.AndroidDevicePolicyInstallOrUpdateRecoverableException
import com.google.android.managementapi.environment.exception.AndroidDevicePolicyInstallOrUpdateUnrecoverableException
import com.google.android.managementapi.environment.exception.GooglePlayServicesAppNotUpdatedException
import com.google.android.managementapi.environment.model.Environment
import com.google.android.managementapi.environment.model.Environment.AndroidDevicePolicyEnvironment
import com.google.android.managementapi.environment.model.GetEnvironmentRequest
import com.google.android.managementapi.environment.model.PrepareEnvironmentRequest
import com.google.android.managementapi.environment.model.PrepareEnvironmentResponse
import com.google.android.managementapi.notification.NotificationReceiverService
import com.google.common.util.concurrent.ListenableFuture

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.guava.future
import kotlinx.coroutines.tasks.await

/**
 * Implementation of [EnvironmentClient] which hides interactions with [zzwc].
 */
class EnvironmentClientImpl(
    private val context: Context,
    private val environmentAmapiClient: zzwc,
    private val firelogFlowLoggerFactory: zzaai,
    private val dispatcher: CoroutineDispatcher,
    private val devicePostureGmsClient: DeviceSecurityPostureClient,
    amapiEnvironmentHandlerClientProvider: (zzaae) -> Any?,
) : EnvironmentClient {
    /**
     * Passes the KOTLIN_SUSPEND tag, whose zza() supplies the API layer recorded on every outer
     * event of this call.
     */
    override suspend fun getEnvironment(request: GetEnvironmentRequest): Environment {
        return getEnvironmentImpl(request, zzaaa.KOTLIN_SUSPEND)
    }

    /**
     * Each call builds a fresh scope on the injected dispatcher. The future completes with the
     * mapped environment, or exceptionally with whatever getEnvironmentImpl throws. It records the
     * same KOTLIN_SUSPEND layer as the suspend variant.
     */
    override fun getEnvironmentAsync(request: GetEnvironmentRequest): ListenableFuture<Environment> {
        return newScope()
            .future {
                getEnvironmentImpl(request, zzaaa.KOTLIN_SUSPEND)
            }
    }

    /**
     * A null component name skips all receiver checks, and no channel or stub is created.
     */
    override suspend fun prepareEnvironment(
        request: PrepareEnvironmentRequest,
        notificationReceiverComponentNameForReportingDevicePostureStateToAmapi: ComponentName?,
    ): PrepareEnvironmentResponse {
        return prepareEnvironmentImpl(
            request, notificationReceiverComponentNameForReportingDevicePostureStateToAmapi,
            zzaaa.KOTLIN_SUSPEND
        )
    }

    /**
     * Same flow as prepareEnvironment, run as a future in a scope of its own; failures surface as
     * the future's exception.
     */
    override fun prepareEnvironmentAsync(
        request: PrepareEnvironmentRequest,
        notificationReceiverComponentNameForReportingDevicePostureStateToAmapi: ComponentName?,
    ): ListenableFuture<PrepareEnvironmentResponse> {
        return newScope().future {
            prepareEnvironmentImpl(
                request,
                notificationReceiverComponentNameForReportingDevicePostureStateToAmapi,
                zzaaa.KOTLIN_SUSPEND
            )
        }
    }

    /**
     * CoroutineScope(dispatcher) adds its own Job, so scopes made for different calls share no
     * parent and do not cancel one another.
     */
    private fun newScope(): CoroutineScope = CoroutineScope(dispatcher)

    /**
     * Records a PENDING event at the caller's layer, then either answers locally or calls
     * getEnvironmentInternal and translates its reply. Every path that returns ends with a SUCCESS
     * event at this layer, including the not-updated fallback in the catch below.
     */
    private suspend fun getEnvironmentImpl(
        request: GetEnvironmentRequest,
        apiLayer: zzaaa,
    ): Environment {
        // Every event for this call goes through this one logger. Its zza() runs before the first
        // event is recorded.
        val logger: zzaae = firelogFlowLoggerFactory.zza(zzalx.GET_ENVIRONMENT)
        logger.zza()
        recordEnvironmentEvent(
            logger,
            listOf(apiLayer.zza()),
            zzvq.PENDING,
            zzbox.GET_ENVIRONMENT_FAILURE_REASON_UNSPECIFIED,
        )
        // When zzzw.zza(context) is false, the wire client is never called. The result has state
        // NOT_INSTALLED and no version, and the outcome is still logged as SUCCESS.
        if (!zzzw.zza(context)) {
            recordEnvironmentEvent(
                logger,
                listOf(apiLayer.zza()),
                zzvq.SUCCESS,
                zzbox.GET_ENVIRONMENT_FAILURE_REASON_UNSPECIFIED,
            )
            return Environment.builder()
                .setAndroidDevicePolicyEnvironment(
                    AndroidDevicePolicyEnvironment.builder()
                        .setState(
                            AndroidDevicePolicyEnvironment.State.NOT_INSTALLED
                        )
                        .build(),
                )
                .build()
        }
        // Only AndroidDevicePolicyAppNotUpdatedException is handled here. InternalException and
        // anything else from the internal call reach the caller with no closing event at this
        // layer.
        try {
            // This may also be the NOT_PREPARED reply that getEnvironmentInternal builds itself
            // for one status code; it goes through the same ordinal tables.
            val getEnvironmentResponse: zzze =
                getEnvironmentInternal(logger, request, apiLayer)
            // The wire state and version are mapped by their ordinal.
            val environment: Environment = Environment.builder()
                .setAndroidDevicePolicyEnvironment(
                    AndroidDevicePolicyEnvironment.builder()
                        .setState(
                            when (getEnvironmentResponse.zzb().ordinal) {
                                // Ordinals 0, 1 and 3 give INSTALLED and 2 gives READY. For
                                // example, ordinal 2 maps to READY. Any ordinal of 4 or more
                                // throws NoWhenBranchMatchedException, which escapes before the
                                // SUCCESS event below.
                                0, 1 -> AndroidDevicePolicyEnvironment.State.INSTALLED
                                2 -> AndroidDevicePolicyEnvironment.State.READY
                                3 -> AndroidDevicePolicyEnvironment.State.INSTALLED
                                else -> throw NoWhenBranchMatchedException()
                            }
                        )
                        .setVersion(
                            when (getEnvironmentResponse.zzc().ordinal) {
                                // Only ordinal 2 gives UP_TO_DATE; 0, 1 and 3 give NOT_UP_TO_DATE,
                                // and higher ordinals throw as in the state table.
                                0, 1 -> AndroidDevicePolicyEnvironment.Version.NOT_UP_TO_DATE
                                2 -> AndroidDevicePolicyEnvironment.Version.UP_TO_DATE
                                3 -> AndroidDevicePolicyEnvironment.Version.NOT_UP_TO_DATE
                                else -> throw NoWhenBranchMatchedException()
                            }
                        )
                        .build(),
                )
                .build()
            // SUCCESS is recorded only after both tables have produced a value, so a mapping
            // failure leaves the PENDING event as the last one at this layer.
            recordEnvironmentEvent(
                logger,
                listOf(apiLayer.zza()),
                zzvq.SUCCESS,
                zzbox.GET_ENVIRONMENT_FAILURE_REASON_UNSPECIFIED,
            )
            return environment
        } catch (e: AndroidDevicePolicyAppNotUpdatedException) {
            // The wire layer has already logged this as a failure; at the caller's layer it counts
            // as a SUCCESS. The answer is INSTALLED and NOT_UP_TO_DATE instead of an error.
            recordEnvironmentEvent(
                logger,
                listOf(apiLayer.zza()),
                zzvq.SUCCESS,
                zzbox.GET_ENVIRONMENT_FAILURE_REASON_UNSPECIFIED,
            )
            return Environment.builder()
                .setAndroidDevicePolicyEnvironment(
                    AndroidDevicePolicyEnvironment.builder()
                        .setState(
                            AndroidDevicePolicyEnvironment.State
                                .INSTALLED
                        )
                        .setVersion(
                            AndroidDevicePolicyEnvironment.Version
                                .NOT_UP_TO_DATE
                        )
                        .build(),
                )
                .build()
        }
    }

    /**
     * Wraps the environmentAmapiClient.zza call with PENDING, SUCCESS or FAILURE events at
     * API_LAYER_WIRE. It turns status errors into a NOT_PREPARED reply, an
     * AndroidDevicePolicyAppNotUpdatedException or an InternalException.
     */
    private suspend fun getEnvironmentInternal(
        logger: zzaae,
        request: GetEnvironmentRequest,
        apiLayer: zzaaa,
    ): zzze {
        recordEnvironmentEvent(
            logger,
            listOf(zzbtr.API_LAYER_WIRE),
            zzvq.PENDING,
            zzbox.GET_ENVIRONMENT_FAILURE_REASON_UNSPECIFIED,
        )
        try {
            // The roles are converted through zzyl into zzyn, then through zzxa.zza.convert into a
            // zzzq. That is reopened as a builder so logger.zzb() can be attached before
            // rebuilding. If convert returns null, the !! throws NullPointerException, which this
            // catch does not handle.
            val convertedRequestBuilder: zzym = zzyn.zza()
            convertedRequestBuilder.zza(zzyl.zza(request.roles))
            val convertedRequest = convertedRequestBuilder.zzA() as zzyn
            val amapiRequestBuilder =
                (zzxa.zza.convert(convertedRequest)!! as zzzq).zzat() as zzzp
            // The logger.zzb() value attached here is also the one whose zzg() is put into the
            // InternalException thrown below.
            amapiRequestBuilder.zzb(logger.zzb())
            val amapiRequest = amapiRequestBuilder.zzA() as zzzq
            // Only zzasx is caught. Any other exception from the client leaves with no FAILURE
            // event.
            val result: zzze = environmentAmapiClient.zza(amapiRequest)
            recordEnvironmentEvent(
                logger,
                listOf(zzbtr.API_LAYER_WIRE),
                zzvq.SUCCESS,
                zzbox.GET_ENVIRONMENT_FAILURE_REASON_UNSPECIFIED,
            )
            return result
        } catch (statusException: zzasx) {
            // The status is compared against the zzb() of the zzasw.zze and zzasw.zzh constants.
            // Any status that matches neither falls through to the generic branch.
            val statusCode: zzass = statusException.zzb().zzb()
            // For the zze status, the failure is logged with the security-exception reason, but
            // nothing is thrown. A reply with state NOT_PREPARED is returned and then mapped by
            // the caller's ordinal table.
            if (statusCode == zzasw.zze.zzb()) {
                recordEnvironmentEvent(
                    logger,
                    listOf(zzbtr.API_LAYER_WIRE),
                    zzvq.FAILURE,
                    zzbox.GET_ENVIRONMENT_FAILURE_REASON_SECURITY_EXCEPTION,
                )
                val notPreparedBuilder: zzzb = zzze.zza()
                notPreparedBuilder.zza(zzzc.NOT_PREPARED)
                return notPreparedBuilder.zzA() as zzze
            }
            // For the zzh status, this exception is thrown; getEnvironmentImpl catches it and
            // answers INSTALLED and NOT_UP_TO_DATE.
            if (statusCode == zzasw.zzh.zzb()) {
                recordEnvironmentEvent(
                    logger,
                    listOf(zzbtr.API_LAYER_WIRE),
                    zzvq.FAILURE,
                    zzbox.GET_ENVIRONMENT_FAILURE_REASON_API_NOT_IMPLEMENTED,
                )
                throw AndroidDevicePolicyAppNotUpdatedException(statusException)
            }
            // Any other status is logged twice, once at the wire layer and once at the caller's
            // layer. It is then wrapped with logger.zzb().zzg().
            recordEnvironmentEvent(
                logger,
                listOf(zzbtr.API_LAYER_WIRE, apiLayer.zza()),
                zzvq.FAILURE,
                zzbox.GET_ENVIRONMENT_FAILURE_REASON_INTERNAL_EXCEPTION,
            )
            throw InternalException(statusException, logger.zzb().zzg())
        }
    }

    /**
     * Validates the optional receiver in a fixed order: same package, class loadable, subclass of
     * NotificationReceiverService, then declared and exported as a service. The first check that
     * fails logs one FAILURE and throws InvalidArgumentException before any Google Play services
     * call.
     */
    private suspend fun prepareEnvironmentImpl(
        request: PrepareEnvironmentRequest,
        notificationReceiverComponentNameForReportingDevicePostureStateToAmapi: ComponentName?,
        apiLayer: zzaaa,
    ): PrepareEnvironmentResponse {
        val logger: zzaae = firelogFlowLoggerFactory.zza(zzalx.PREPARE_ENVIRONMENT)
        logger.zza()
        // The request's roles are attached only to this opening PENDING event; later prepare
        // events carry none.
        recordPrepareEvent(
            logger,
            listOf(apiLayer.zza()),
            zzvq.PENDING,
            roles = request.roles,
        )

        // Both stay null when no component name is given. A null channel is skipped by the safe
        // call in the finally block.
        var stub: zzyw? = null
        var notificationReceiverChannel: zzaqc? = null

        if (notificationReceiverComponentNameForReportingDevicePostureStateToAmapi != null) {
            // The package must equal the caller's own package exactly. A component naming a
            // service in another package is rejected here.
            if (!notificationReceiverComponentNameForReportingDevicePostureStateToAmapi.packageName
                    .equals(context.packageName)) {
                reportNotificationFailure(logger, apiLayer,
                    zzbri.PREPARE_ENVIRONMENT_FAILURE_REASON_NOTIFICATION_RECEIVER_COMPONENT_NAME_EXCEPTION
                )
                throw InvalidArgumentException(
                    "notificationServiceComponentName should have packageName=" + context.packageName
                )
            }

            var notificationReceiverComponentClass: Class<*>
            try {
                // Class.forName(String) resolves the name with the class loader of this class, so
                // the receiver class must be visible to that loader.
                notificationReceiverComponentClass =
                    Class.forName(
                        notificationReceiverComponentNameForReportingDevicePostureStateToAmapi
                            .className
                    )
            } catch (e: ClassNotFoundException) {
                reportNotificationFailure(logger, apiLayer,
                    zzbri.PREPARE_ENVIRONMENT_FAILURE_REASON_NOTIFICATION_RECEIVER_COMPONENT_NAME_EXCEPTION
                )
                throw InvalidArgumentException(
                    "Cannot find class notificationReceiverComponentName refers to", e
                )
            }
            // isAssignableFrom also holds for NotificationReceiverService itself, not only for its
            // subclasses.
            if (!NotificationReceiverService::class
                    .java
                    .isAssignableFrom(notificationReceiverComponentClass)
            ) {
                reportNotificationFailure(logger, apiLayer,
                    zzbri.PREPARE_ENVIRONMENT_FAILURE_REASON_NOTIFICATION_RECEIVER_DOES_NOT_SUBCLASS
                )
                throw InvalidArgumentException(
                    "notificationServiceComponentName should refer to a component name which is "
                            + "subclass of NotificationReceiverService."
                )
            }

            var hasNotificationReceiverService = false
            // Scans the services declared for this app's own package, and treats a null services
            // array as empty. A match needs ComponentName equality, which compares package and
            // class, as well as exported set to true.
            for (svc in context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SERVICES
            ).services ?: arrayOf()) {
                if (notificationReceiverComponentNameForReportingDevicePostureStateToAmapi ==
                    ComponentName.createRelative(svc.packageName, svc.name) && svc.exported) {
                    hasNotificationReceiverService = true
                    // The scan stops at the first matching exported service.
                    LOG.zzb("Verified notificationReceiverComponentName")
                    break
                }
            }
            if (!hasNotificationReceiverService) {
                reportNotificationFailure(logger, apiLayer,
                    zzbri.PREPARE_ENVIRONMENT_FAILURE_REASON_NOTIFICATION_RECEIVER_SERVICE_NOT_EXPORTED
                )
                throw InvalidArgumentException(
                    "notificationServiceComponentName must be a service which is registered in the "
                            + "manifest and exported."
                )
            }

            // The channel is opened only after every check has passed, so a rejected component
            // leaves nothing to shut down.
            notificationReceiverChannel =
                zzzz.zzc(
                    context,
                    notificationReceiverComponentNameForReportingDevicePostureStateToAmapi
                )
            stub = createClient(notificationReceiverChannel)
        }

        // The channel to the receiver is shut down whether the step succeeds or throws.
        return try {
            preparePostureEnvironment(logger, request, apiLayer, stub)
        } finally {
            notificationReceiverChannel?.zzd()
        }
    }

    /**
     * Awaits the Google Play services prepare step, then decides on its status code. Codes 0, 1
     * and 2 go on to the wire prepare, and every other code logs a FAILURE and throws.
     */
    private suspend fun preparePostureEnvironment(
        logger: zzaae,
        request: PrepareEnvironmentRequest,
        apiLayer: zzaaa,
        stub: zzyw?,
    ): PrepareEnvironmentResponse {
        val dpcRequest:
                com.google.android.gms.auth.managed.deviceposture.PrepareEnvironmentRequest =
            com.google.android.gms.auth.managed.deviceposture.PrepareEnvironmentRequest(1)

        val dpcResponse: com.google.android.gms.auth.managed.deviceposture.PrepareEnvironmentResponse
        // callPostureClient also returns the response carried by a PrepareEnvironmentException, so
        // error statuses reach the switch below instead of being thrown there.
        dpcResponse = callPostureClient(stub, dpcRequest, logger, apiLayer)
        logger.zza()

        val statusCode: Int = dpcResponse.getStatusCode()

        return when (statusCode) {
            // All three codes proceed; the wire step alone then decides between the ready response
            // and an exception.
            0, 1, 2 ->
                prepareEnvironmentInternal(logger, request, apiLayer)

            else -> {
                // The failure detail is derived from the response by zzwz.zzb and is logged only
                // at the caller's layer; the GMS layer already logged its own event.
                recordPrepareEvent(
                    logger,
                    listOf(apiLayer.zza()),
                    zzvq.FAILURE,
                    zzwz.zzb(dpcResponse),
                )
                // The message carries the raw code. For example, status 5 gives "GmsCore
                // exception: 5" and is thrown as the recoverable install-or-update exception.
                val cause =
                    Throwable("GmsCore exception: " + dpcResponse.getStatusCode())
                when (dpcResponse.getStatusCode()) {
                    // Codes 4 and 6 are unrecoverable, 5 and 7 are recoverable, 9 is consent
                    // declined and 10 is consent dismissed. Any other code outside 0 to 2 becomes
                    // an InternalException wrapping a new Exception, not the cause built above.
                    4, 6 ->
                        throw AndroidDevicePolicyInstallOrUpdateUnrecoverableException(cause)

                    5, 7 ->
                        throw AndroidDevicePolicyInstallOrUpdateRecoverableException(cause)

                    9 ->
                        throw AndroidDevicePolicyInstallConsentDeclinedException(
                            cause
                        )

                    10 ->
                        throw AndroidDevicePolicyInstallConsentDismissedException(
                            cause
                        )

                    else -> throw InternalException(
                        Exception(
                            "GmsCore exception: "
                                    + dpcResponse.getStatusCode()
                        )
                    )
                }
            }
        }
    }

    /**
     * Records a PENDING event at API_LAYER_WIRE_GMS and awaits the client's Task. It then returns
     * the response, or logs a failure and throws a typed exception. The catch clauses are tried
     * top to bottom, so the specific ones must stay above the Exception branch.
     */
    private suspend fun callPostureClient(
        stub: zzyw?,
        dpcRequest:
        com.google.android.gms.auth.managed.deviceposture.PrepareEnvironmentRequest,
        logger: zzaae,
        apiLayer: zzaaa,
    ): com.google.android.gms.auth.managed.deviceposture.PrepareEnvironmentResponse {
        // Logs each failure at both the GMS layer and the caller's layer, so each of the three
        // branches that use it writes two FAILURE events.
        val reportGmsFailure: (zzbrc) -> Unit = { failure ->
            recordPrepareEvent(
                logger,
                listOf(zzbtr.API_LAYER_WIRE_GMS, apiLayer.zza()),
                zzvq.FAILURE,
                failure,
            )
        }
        // Interim responses only trigger logger.zza(); the value returned comes from the completed
        // Task, not from this callback.
        val callback = object : PrepareEnvironmentCallback() {
            override fun onEnvironmentPreparationStateResponseReceived(
                response: com.google.android.gms.auth.managed.deviceposture.PrepareEnvironmentResponse
            ) {
                logger.zza()
            }
        }
        try {
            recordPrepareEvent(logger, listOf(zzbtr.API_LAYER_WIRE_GMS), zzvq.PENDING)
            val prepareEnvironmentTask:
                    Task<com.google.android.gms.auth.managed.deviceposture.PrepareEnvironmentResponse>

            prepareEnvironmentTask =
                devicePostureGmsClient.prepareEnvironment(
                    dpcRequest,
                    callback,
                )
            // await() suspends until the Task completes and rethrows its failure. A cancellation
            // arrives as CancellationException, which the final Exception branch wraps in
            // InternalException.
            val result: com.google.android.gms.auth.managed.deviceposture.PrepareEnvironmentResponse =
                prepareEnvironmentTask.await()
            recordPrepareEvent(
                logger, listOf(zzbtr.API_LAYER_WIRE_GMS),
                zzvq.SUCCESS
            )
            return result
        } catch (e: PrepareEnvironmentException) {
            // Logged only at the GMS layer and not thrown. The carried response is returned so
            // preparePostureEnvironment can switch on its status code.
            recordPrepareEvent(
                logger,
                listOf(zzbtr.API_LAYER_WIRE_GMS),
                zzvq.FAILURE,
                zzwz.zzb(e.response),
            )
            return e.response
        } catch (e: UnsupportedApiCallException) {
            // Always reported as an unsupported API call and rethrown as
            // GooglePlayServicesAppNotUpdatedException.
            val detailBuilder: zzbtj = zzbti.zza(zzbrc.zzc())
            detailBuilder.zzb(zzbri.GOOGLE_PLAY_SERVICES_UNSUPPORTED_API_CALL_EXCEPTION)
            reportGmsFailure(detailBuilder.zza())
            LOG.zze("Unsupported API call exception", e)
            throw GooglePlayServicesAppNotUpdatedException(e)
        } catch (e: ApiException) {
            val detailBuilder: zzbtj = zzbti.zza(zzbrc.zzc())
            val connectionResult = e.status.connectionResult
            // Classified in order: zzvm.zzb, then zzvm.zza, then a non-null connection result,
            // then a generic API failure. The same two zzvm checks below choose the thrown type,
            // so zzb pairs with SecurityException and zza with
            // GooglePlayServicesAppNotUpdatedException; both other cases become InternalException.
            if (zzvm.zzb(e)) {
                detailBuilder.zzb(zzbri.NOT_AUTHORISED_ERROR)
            } else if (zzvm.zza(e)) {
                detailBuilder.zzb(zzbri.GOOGLE_PLAY_SERVICES_UNSUPPORTED_API_CALL_EXCEPTION)
            } else if (connectionResult != null) {
                detailBuilder.zzb(zzbri.GOOGLE_PLAY_SERVICES_CONNECTION_RESULT_FAILURE)
            } else {
                detailBuilder.zzb(zzbri.GOOGLE_PLAY_SERVICES_API_EXCEPTION)
            }
            // The status code is always stored. A missing connection result is recorded with error
            // code 0.
            detailBuilder.zzd(e.status.statusCode)

            detailBuilder.zzc(connectionResult?.errorCode ?: 0)
            reportGmsFailure(detailBuilder.zza())
            LOG.zze("API exception", e)
            if (zzvm.zzb(e)) {
                throw SecurityException("Permission denied to call Google Play Services app.")
            } else if (zzvm.zza(e)) {
                throw GooglePlayServicesAppNotUpdatedException(e)
            } else {
                throw InternalException(e)
            }
        } catch (e: Exception) {
            // Any other exception is reported with the unknown-client reason and wrapped in
            // InternalException.
            val detailBuilder: zzbtj = zzbti.zza(zzbrc.zzc())
            detailBuilder.zzb(zzbri.GMSCORE_CLIENT_UNKNOWN_EXCEPTION)
            reportGmsFailure(detailBuilder.zza())
            LOG.zze("Exception", e)
            throw InternalException(e)
        }
    }

    /**
     * Converts the request through zzwz.zza, attaches logger.zzb() and calls
     * environmentAmapiClient.zzb. Success requires zzd() to be true and the state to be PREPARED.
     * The result is then the fixed READY_ENVIRONMENT, whatever else the reply holds.
     */
    private suspend fun prepareEnvironmentInternal(
        logger: zzaae,
        request: PrepareEnvironmentRequest,
        apiLayer: zzaaa,
    ): PrepareEnvironmentResponse {
        recordPrepareEvent(logger, listOf(zzbtr.API_LAYER_WIRE), zzvq.PENDING)
        // PENDING is logged only at the wire layer, but every later SUCCESS or FAILURE goes to
        // both layers in this list, giving two events each.
        val apiLayers = listOf(zzbtr.API_LAYER_WIRE, apiLayer.zza())
        try {
            val wireRequestBuilder = zzwz.zza(request).zzat() as zzzr
            wireRequestBuilder.zzb(logger.zzb())
            val wireRequest = wireRequestBuilder.zzA() as zzzs
            val wireResponse: zzzu =
                environmentAmapiClient.zzb(wireRequest)
            // If zzd() is false, zza() is never read. The InternalException thrown below is not a
            // zzasx, so it passes the catch and reaches the caller.
            if (!wireResponse.zzd() ||
                wireResponse.zza().zzb() != zzzc.PREPARED
            ) {
                recordPrepareFailure(
                    logger,
                    apiLayers,
                    zzvq.FAILURE,
                    zzbri.ANDROID_DEVICE_POLICY_UNEXPECTED_ENVIRONMENT_STATE_ERROR,
                    null,
                )
                throw InternalException(
                    Exception("Unknown error"),
                    logger.zzb().zzg()
                )
            }
            recordPrepareEvent(logger, apiLayers, zzvq.SUCCESS)
            // Every successful prepare returns the same companion instance, with state READY and
            // version UP_TO_DATE.
            return PrepareEnvironmentResponse.builder().setEnvironment(READY_ENVIRONMENT).build()
        } catch (e: zzasx) {
            // The zze status becomes SecurityException. The zzh status and every other status
            // become InternalException, each logged with its own failure reason. The get path
            // turns zzh into the not-updated exception instead.
            val statusCode: zzass = e.zzb().zzb()
            if (statusCode == zzasw.zze.zzb()) {
                recordPrepareFailure(
                    logger,
                    apiLayers,
                    zzvq.FAILURE,
                    zzbri.PREPARE_ENVIRONMENT_FAILURE_REASON_SECURITY_EXCEPTION,
                    null,
                )
                throw SecurityException("Permission denied to call Android Device Policy app.")
            } else if (statusCode == zzasw.zzh.zzb()) {
                recordPrepareFailure(
                    logger,
                    apiLayers,
                    zzvq.FAILURE,
                    zzbri.PREPARE_ENVIRONMENT_FAILURE_REASON_API_NOT_IMPLEMENTED,
                    null,
                )
                throw InternalException(
                    Exception("Unknown error"),
                    logger.zzb().zzg()
                )
            } else {
                recordPrepareFailure(
                    logger,
                    apiLayers,
                    zzvq.FAILURE,
                    zzbri.PREPARE_ENVIRONMENT_FAILURE_REASON_INTERNAL_EXCEPTION,
                    null,
                )
                throw InternalException(
                    Exception("Unknown error"),
                    logger.zzb().zzg()
                )
            }
        }
    }

    /**
     * Logs one FAILURE, at the caller's layer only, for the receiver checks in
     * prepareEnvironmentImpl.
     */
    private fun reportNotificationFailure(
        logger: zzaae,
        apiLayer: zzaaa,
        prepareFailureReason: zzbri,
    ) {
        recordPrepareFailure(
            logger,
            listOf(apiLayer.zza()),
            zzvq.FAILURE,
            prepareFailureReason,
            null,
        )
    }

    /**
     * Holds the logging helpers and shared constants. Instances add no mutable state of their own.
     */
    companion object {
        /**
         * Wraps the reason in a fresh zzbrc detail and passes it to recordPrepareEvent with no
         * roles.
         */
        private fun recordPrepareFailure(
            logger: zzaae,
            apiLayers: Iterable<zzbtr>,
            eventStatus: zzvq,
            prepareFailureReason: zzbri,
            roles: List<Role>?,
        ) {
            val errorDetails: zzbtj = zzbti.zza(zzbrc.zzc())
            errorDetails.zzb(prepareFailureReason)
            recordPrepareEvent(logger, apiLayers, eventStatus, errorDetails.zza(), null)
        }

        /**
         * Builds and logs one PREPARE_ENVIRONMENT_EVENT per layer. The status picks which detail
         * is set, and errorDetails is used only for FAILURE. For example, two layers with FAILURE
         * produce two events that carry the same error detail.
         */
        private fun recordPrepareEvent(
            logger: zzaae,
            apiLayers: Iterable<zzbtr>,
            eventStatus: zzvq,
            errorDetails: zzbrc = zzbti.zza(zzbrc.zzc()).also {
                // This default is built again on every call that gives no errorDetails, and it
                // holds the unspecified reason.
                it.zzb(zzbri.PREPARE_ENVIRONMENT_FAILURE_REASON_UNSPECIFIED)
            }.zza(),
            roles: List<Role>? = null,
        ) {
            // An empty layer list logs nothing.
            for (apiLayer in apiLayers) {
                val flexEventBuilder: zzbna = zzbmz.zza(zzbnq.zzc())
                flexEventBuilder.zzn(zzbub.PREPARE_ENVIRONMENT_EVENT)
                val detailBuilder: zzbth = zzbtg.zza(zzbrl.zzd())
                detailBuilder.zzd(apiLayer)
                when (eventStatus) {
                    zzvq.PENDING -> detailBuilder.zzf(zzbtk.zza(zzbre.zzc()).zza())
                    zzvq.SUCCESS -> detailBuilder.zzg(zzbtm.zza(zzbrk.zzc()).zza())
                    zzvq.FAILURE -> detailBuilder.zze(errorDetails)
                }
                // When roles are given, each one is converted with zzkv.zzb and added to the
                // detail through zzc.
                if (roles != null) {
                    detailBuilder.zzc(
                        detailBuilder.zza(),
                        roles.map { role: Role -> zzkv.zzb(role) }
                    )
                }
                flexEventBuilder.zzs(detailBuilder.zzb())
                // Each event reaches the logger on its own through zzc.
                logger.zzc(flexEventBuilder.zza())
            }
        }

        /** Records [GetEnvironmentRequest]-related events. */
        private fun recordEnvironmentEvent(
            logger: zzaae,
            apiLayers: Iterable<zzbtr>,
            eventStatus: zzvq,
            prepareFailureReason: zzbox,
        ) {
            // Builds one GET_ENVIRONMENT_EVENT per layer. PENDING and SUCCESS attach empty detail
            // objects, and prepareFailureReason is read only for FAILURE.
            for (apiLayer in apiLayers) {
                val flexEventBuilder: zzbna = zzbmz.zza(zzbnq.zzc())
                flexEventBuilder.zzn(zzbub.GET_ENVIRONMENT_EVENT)
                val detail: zzbot = zzbpc.zzc()
                detail.zza(apiLayer)
                when (eventStatus) {
                    zzvq.PENDING -> detail.zzc(
                        zzboz.zzc().zzA() as zzboz
                    )

                    zzvq.SUCCESS -> detail.zzd(
                        zzbpb.zzc().zzA() as zzbpb
                    )

                    zzvq.FAILURE -> {
                        val failureBuilder: zzbou = zzbov.zzc()
                        failureBuilder.zza(prepareFailureReason)
                        detail.zzb(failureBuilder.zzA() as zzbov)
                    }
                }
                flexEventBuilder.zzp(detail.zzA() as zzbpc)
                logger.zzc(flexEventBuilder.zza())
            }
        }

        /**
         * One tagged logger shared by all instances, used for the verification message and for
         * failures in callPostureClient.
         */
        private val LOG: zzaad = zzaac.zza("BeaconEnvironmentClient")

        /**
         * An internal set of five role types, visible within the module.
         */
        internal val ALLOWED_ROLES: Set<Role.RoleType> =
            setOf(
                Role.RoleType.MOBILE_THREAT_DEFENSE_ENDPOINT_DETECTION_RESPONSE,
                Role.RoleType.COMPANION_APP,
                Role.RoleType.IDENTITY_PROVIDER,
                Role.RoleType.SECURITY_TOOL,
                Role.RoleType.DEVICE_POLICY_CONTROLLER,
            )

        init {
            // Builds an installed, up-to-date environment without keeping it.
            Environment.builder()
                .setAndroidDevicePolicyEnvironment(
                    AndroidDevicePolicyEnvironment.builder()
                        .setVersion(
                            AndroidDevicePolicyEnvironment.Version
                                .UP_TO_DATE
                        )
                        .setState(
                            AndroidDevicePolicyEnvironment.State
                                .INSTALLED
                        )
                        .build(),
                )
        }

        /**
         * Companion initializers run in textual order, so this is built after the init block. It
         * is the single instance that prepareEnvironmentInternal returns.
         */
        private val READY_ENVIRONMENT: Environment =
            Environment.builder()
                .setAndroidDevicePolicyEnvironment(
                    AndroidDevicePolicyEnvironment.builder()
                        .setVersion(
                            AndroidDevicePolicyEnvironment.Version
                                .UP_TO_DATE
                        )
                        .setState(
                            AndroidDevicePolicyEnvironment.State
                                .READY
                        )
                        .build(),
                )
                .build()

        /**
         * Creates the stub over the channel to the notification receiver.
         */
        private fun createClient(channel: zzamk): zzyw {
            return zzyw(channel, zzamj.zza)
        }
    }
}
