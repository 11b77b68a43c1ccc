package com.google.android.gms.internal.amapi

import android.content.Context
import com.google.android.managementapi.commands.CommandException
import com.google.android.managementapi.commands.LocalCommandClient
import com.google.android.managementapi.commands.model.Command
import com.google.android.managementapi.commands.model.GetCommandRequest
import com.google.android.managementapi.commands.model.IssueCommandRequest
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.guava.future

/**
 * Implementation of [LocalCommandClient].
 *
 * @param context Client context. Must not be null.
 * @param channel Client channel. Must not be null.
 */
class LocalCommandClientImpl
internal constructor(
  context: Context,
  channel: zzamk,
  firelogFlowLoggerFactory: zzaai,
  dispatcher: CoroutineDispatcher,
) : LocalCommandClient {

  private val context: Context = context
  private val firelogFlowLoggerFactory: zzaai = firelogFlowLoggerFactory
  private val dispatcher: CoroutineDispatcher = dispatcher

  private val commandServiceClient: zzjj = zzjl.zza(channel)

  // Built on first use and then reused, so every call to getInstallCustomAppCommandHelper returns
  // the same instance.
  private val lazyInstallCustomAppHelper = lazy { zzgs(this) }

  private fun installCustomAppHelper(): zzgs {
    return lazyInstallCustomAppHelper.value
  }

  private fun newScope(): CoroutineScope {
    // A new scope is made on each call and never kept, so nothing here cancels futures that are
    // still running.
    return CoroutineScope(dispatcher)
  }

  override fun issueCommand(request: IssueCommandRequest): ListenableFuture<Command> {
    return newScope().future { issueCommandImpl(request, zzaaa.KOTLIN_GUAVA) }
  }

  override suspend fun issueCommandAwait(request: IssueCommandRequest): Command =
    issueCommandImpl(request, zzaaa.KOTLIN_SUSPEND)

  // Logs flow START, then wire START, then wire SUCCESS or FAILURE, then flow SUCCESS or FAILURE.
  // Every failure leaves through throwCommandException, which never returns, so the catch branches
  // yield no value.
  private suspend fun issueCommandImpl(
    request: IssueCommandRequest,
    callContext: zzaaa
  ): Command {
    LOG.zzb("Issuing command request...")

    // Start flow.
    val flowLogger = firelogFlowLoggerFactory.zza(zzalx.ISSUE_COMMAND)
    logCommandEvent(
      flowLogger = flowLogger,
      request = request,
      status = zzbtz.START,
      apiLayer = callContext.zza(),
      errorDetail = null
    )

    val commandProto =
      try {
        val runner: zzgw =
          // Ordinal 2 is the install-custom-app params kind.
          when (request.params.kind?.ordinal) {
            2 ->
              zzlz(
                context,
                commandServiceClient,
                installCustomAppHelper(),
                request,
                flowLogger.zzb()
              )
            else ->
              IssueCommandRunner(client = commandServiceClient, request = request, flowData = flowLogger.zzb())
          }

        // Start wire layer.
        logCommandEvent(
          flowLogger = flowLogger,
          request = request,
          status = zzbtz.START,
          apiLayer = zzbtr.API_LAYER_WIRE,
          errorDetail = null
        )
        val response = runner.zza()
        LOG.zza("Issued command request")
        // Succeed wire layer.
        logCommandEvent(
          flowLogger = flowLogger,
          request = request,
          status = zzbtz.SUCCESS,
          apiLayer = zzbtr.API_LAYER_WIRE,
          errorDetail = zzaah.zza()
        )
        response
      } catch (exception: Exception) {
        // Only zzasx and zzasz carry error detail; other exceptions are logged on the wire layer
        // without it.
        val errorDetail =
          when (exception) {
            is zzasx -> zzaah.zzb(exception)
            is zzasz -> zzaah.zzc(exception)
            else -> null
          }
        // Fail wire layer.
        logCommandEvent(
          flowLogger = flowLogger,
          request = request,
          status = zzbtz.FAILURE,
          apiLayer = zzbtr.API_LAYER_WIRE,
          errorDetail = errorDetail
        )
        // Fail flow.
        throwCommandException(
          exception = exception,
          flowLogger = flowLogger,
          request = request,
          apiLayer = callContext.zza(),
        )
      }

    // A conversion failure here comes after wire success was already logged, so only the flow is
    // marked failed.
    val command =
      try {
        zzgz.zza(commandProto)
      } catch (exception: Exception) {
        // Fail flow.
        throwCommandException(
          exception = exception,
          flowLogger = flowLogger,
          request = request,
          apiLayer = callContext.zza(),
        )
      }
    // Succeed flow.
    logCommandEvent(
      flowLogger = flowLogger,
      request = request,
      status = zzbtz.SUCCESS,
      apiLayer = callContext.zza(),
      errorDetail = null
    )
    return command
  }

  private fun logCommandEvent(
    flowLogger: zzaae,
    request: IssueCommandRequest,
    status: zzbtz,
    apiLayer: zzbtr?,
    errorDetail: zzbpl?
  ) {
    val eventBuilder = zzbmz.zza(zzbnq.zzc())
    eventBuilder.zzn(zzbub.COMMAND_EVENT)
    val commandEventBuilder = zzbns.zzc()
    // Maps the params kind, by position, to the logged command type.
    val commandType =
      when (request.params.kind.ordinal) {
        1 -> zzbtv.CLEAR_APP_DATA
        2 -> zzbtv.INSTALL_CUSTOM_APP_COMMAND
        3 -> zzbtv.UNINSTALL_CUSTOM_APP_COMMAND
        4 -> zzbtv.REQUEST_DEVICE_INFO_COMMAND
        else -> zzbtv.COMMAND_TYPE_UNSPECIFIED
      }
    commandEventBuilder.zzb(commandType)
    commandEventBuilder.zzc(zzbtt.DEVICE)
    commandEventBuilder.zzd(status)
    // A null layer leaves the field unset rather than writing a default.
    apiLayer?.let { commandEventBuilder.zza(it) }
    eventBuilder.zzk(commandEventBuilder.zzA() as zzbns)
    errorDetail?.let { eventBuilder.zzq(it) }
    flowLogger.zzc(eventBuilder.zza())
  }

  private fun throwCommandException(
    exception: Exception,
    flowLogger: zzaae? = null,
    request: IssueCommandRequest? = null,
    apiLayer: zzbtr? = null,
  ): Nothing {
    // The flow failure is logged only when both a logger and a request are given; getCommandAwait
    // passes neither.
    LOG.zze("Request failure", exception)

    // Fail flow.
    if (flowLogger != null && request != null) {
      logCommandEvent(
        flowLogger = flowLogger,
        request = request,
        status = zzbtz.FAILURE,
        apiLayer = apiLayer,
        errorDetail = null
      )
    }

    // A CommandException is rethrown as is; any other exception is wrapped, keeping its message
    // and cause.
    if (exception is CommandException) {
      throw exception
    }
    throw CommandException(
      /* message = */ exception.message,
      /* cause = */ exception,
    )
  }

  override fun getCommand(request: GetCommandRequest): ListenableFuture<Command> {
    return newScope().future { getCommandAwait(request) }
  }

  override suspend fun getCommandAwait(request: GetCommandRequest): Command {
    LOG.zzb("Getting command request...")

    try {
      val requestProto =
        zzio.zza()
          .apply { zza(request.commandId) }
          .zzA() as zzio
      // A null conversion result throws here and is reported as a CommandException.
      val convertedRequest = zzhq.zza.convert(requestProto)!! as zzkg

      return zzblt.zza(
          commandServiceClient.zzj().zza(zzjl.zzb(), commandServiceClient.zzi()),
          convertedRequest
        )
        .await()
        .also { LOG.zza("Got command request") }
        .let { zzgz.zza(it!!) }
    } catch (exception: Exception) {
      throwCommandException(exception)
    }
  }

  override fun getInstallCustomAppCommandHelper(): LocalCommandClient.InstallCustomAppCommandHelper {
    return installCustomAppHelper()
  }

  companion object {
    private val LOG: zzaad = zzaac.zza("LocalCommandClient")
  }
}
