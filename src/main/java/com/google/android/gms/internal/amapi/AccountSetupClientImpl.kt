/*
 * Implements AccountSetupClient. Each public operation has a suspend form and a ListenableFuture
 * form, and the future form runs the suspend form in a fresh scope. startAccountSetup checks the
 * receiver service and admin component, asks whether the environment is ready and grants
 * app-restrictions delegation to com.google.android.apps.work.clouddpc; it then sends the start
 * request through accountSetupAmapiClient. launchAuthenticationActivity checks an attempt, stores
 * it in pendingAttempt and launches an intent through resultLauncher. The result comes back in
 * handleActivityResult, which runs the start path again with the returned bundle. Every step logs
 * through a flow logger from firelogFlowLoggerFactory, and zzasx failures become AmapiSdkException
 * subclasses in toAmapiSdkException.
 */
package com.google.android.gms.internal.amapi

import android.accounts.AccountManager
import android.app.Activity
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultRegistry
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleObserver
import com.google.android.managementapi.accountsetup.AccountSetupAttemptAlreadyInProgressException
import com.google.android.managementapi.accountsetup.AccountSetupClient
import com.google.android.managementapi.accountsetup.AccountSetupInvalidAdminComponentException
import com.google.android.managementapi.accountsetup.AccountSetupInvalidEnrollmentTokenException
import com.google.android.managementapi.accountsetup.AccountSetupInvalidNotificationReceiverComponentException
import com.google.android.managementapi.accountsetup.AccountSetupInvalidStateException
import com.google.android.managementapi.accountsetup.AccountSetupUnknownException
import com.google.android.managementapi.accountsetup.model.AccountSetupAttempt
import com.google.android.managementapi.accountsetup.model.CancelAccountSetupAttemptRequest
import com.google.android.managementapi.accountsetup.model.LaunchAuthenticationActivityRequest
import com.google.android.managementapi.accountsetup.model.StartAccountSetupRequest
import com.google.android.managementapi.common.exceptions.AmapiSdkException
import com.google.android.managementapi.environment.exception.EnvironmentNotReadyException
import com.google.android.managementapi.notification.NotificationReceiverService
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.guava.future
import kotlinx.coroutines.launch

/**
 * context supplies the package name that every component and owner check compares against, and
 * registry hosts the result launcher built in init.
 */
internal class AccountSetupClientImpl(
    private val context: Context,
    private val registry: ActivityResultRegistry,
) : AccountSetupClient {
  private val googleAccountManager: zzbp
  private val devicePolicyManager: DevicePolicyManager
  private val dispatcher: CoroutineDispatcher
  private val backgroundDispatcher: CoroutineDispatcher
  private val firelogFlowLoggerFactory: zzaai
  /**
   * The environment, start, cancel and list requests all go through this one client.
   */
  private val accountSetupAmapiClient: zzde
  /**
   * Only the most recently launched attempt is kept. A second launch before a result arrives
   * replaces the first.
   */
  private var pendingAttempt: AccountSetupAttempt? = null
  /**
   * The same object is exposed as lifecycleObserver, so the caller's lifecycle drives the
   * launcher's registration.
   */
  private val resultLauncher: zzat
  override val lifecycleObserver: LifecycleObserver

  init {
    // AccountManager is taken from the same context and wrapped in zzbp, which later builds the
    // authentication intent from a bundle.
    val accountManager: AccountManager = AccountManager.get(context)
    googleAccountManager = zzbp(accountManager)
    // The client cannot work without DevicePolicyManager, so construction fails at once.
    devicePolicyManager =
        ContextCompat.getSystemService(context, DevicePolicyManager::class.java)
            ?: throw IllegalStateException("DevicePolicyManager is null")
    // The channel is bound to a fixed service component in the
    // com.google.android.apps.work.clouddpc package, the same package that delegateAppRestrictions
    // later grants a scope to.
    val clientAccountSetupChannel =
        zzzz.zza(
            context,
            ComponentName(
                "com.google.android.apps.work.clouddpc",
                "com.google.android.apps.work.clouddpc.vanilla.accountsetup.services.AccountSetupEndpointService",
            ),
            null,
        )
    // Futures run on Default, and activity results are handled on IO.
    dispatcher = Dispatchers.Default
    backgroundDispatcher = Dispatchers.IO
    firelogFlowLoggerFactory = zzaai(context)
    // accountSetupAmapiClient is built on that channel, so every wire call in this class reaches
    // that component.
    accountSetupAmapiClient = zzde(clientAccountSetupChannel)
    // Activity results from the launcher registered on registry are routed to
    // handleActivityResult().
    resultLauncher = zzat(registry) { result: ActivityResult -> handleActivityResult(result) }
    // Any code that observes lifecycleObserver is observing resultLauncher itself.
    lifecycleObserver = resultLauncher
  }

  /**
   * Each call makes a fresh scope with no parent job, so work started here is not cancelled by any
   * lifecycle.
   */
  private fun newScope(): CoroutineScope {
    return CoroutineScope(dispatcher)
  }

  /**
   * Runs three checks in order: null, same package, active admin. Each logs
   * INVALID_ADMIN_COMPONENT_EXCEPTION before throwing. The log always carries the public suspend
   * layer, even when the activity-result path led here.
   */
  private fun verifyAdminComponent(
      adminComponent: ComponentName?,
      flowLogger: zzaae,
  ) {
    if (adminComponent == null) {
      logAccountSetupError(
          flowLogger,
          zzbne.INVALID_ADMIN_COMPONENT_EXCEPTION,
          zzbtr.API_LAYER_PUBLIC_KOTLIN_SUSPEND,
          null,
      )
      throw AccountSetupInvalidAdminComponentException(
          "adminComponentName is not set in the request."
      )
    }
    // The admin must belong to the calling app and be active, or the delegation in
    // delegateAppRestrictions() could not be granted by it.
    if (context.packageName != adminComponent.packageName) {
      logAccountSetupError(
          flowLogger,
          zzbne.INVALID_ADMIN_COMPONENT_EXCEPTION,
          zzbtr.API_LAYER_PUBLIC_KOTLIN_SUSPEND,
          null,
      )
      throw AccountSetupInvalidAdminComponentException(
          "adminComponentName must belong to the same package as the calling app."
      )
    }
    // activeAdmins is null when no admin is active. Treating that as empty makes the check fail
    // with the invalid-admin exception.
    val activeAdmins = devicePolicyManager.activeAdmins ?: emptyList()
    // ComponentName equality compares both package and class, so a different receiver class in the
    // same package does not match.
    if (!activeAdmins.contains(adminComponent)) {
      logAccountSetupError(
          flowLogger,
          zzbne.INVALID_ADMIN_COMPONENT_EXCEPTION,
          zzbtr.API_LAYER_PUBLIC_KOTLIN_SUSPEND,
          null,
      )
      throw AccountSetupInvalidAdminComponentException(
          "adminComponentName must be an active admin."
      )
    }
    LOG.zzb("Verified adminComponentName")
  }

  /**
   * The cancel request carries only the attempt's name. The reply goes through zzca.zza, the same
   * conversion that the list and start paths use.
   */
  override suspend fun cancelAccountSetupAttempt(
      cancelAccountSetupAttemptRequest: CancelAccountSetupAttemptRequest
  ): AccountSetupAttempt {
    val accountSetupAttempt = cancelAccountSetupAttemptRequest.accountSetupAttempt
    // This flow logger is used only when the call fails, to log the mapped error.
    val flowLogger = firelogFlowLoggerFactory.zza(zzalx.CANCEL_ACCOUNT_SETUP_ATTEMPT)
    val cancelRequestBuilder = zzel.zza()
    cancelRequestBuilder.zza(accountSetupAttempt.name)
    val req = cancelRequestBuilder.zzA() as zzel
    try {
      // Failures from the call are logged, then mapped to an AmapiSdkException by
      // toAmapiSdkException().
      return zzca.zza(accountSetupAmapiClient.zza(req, zzaqn()).zza())
    } catch (ex: zzasx) {
      LOG.zze("Error canceling account setup attempt.", ex)
      throw toAmapiSdkException(ex, flowLogger)
    }
  }

  override fun cancelAccountSetupAttemptFuture(
      cancelAccountSetupAttemptRequest: CancelAccountSetupAttemptRequest
  ): ListenableFuture<AccountSetupAttempt> {
    // Cancelling the returned future cancels the coroutine running the suspend call.
    return newScope()
        .future(
            block = { cancelAccountSetupAttempt(cancelAccountSetupAttemptRequest) },
        )
  }

  /**
   * The public suspend layer given here passes through to the trigger event logged by the
   * implementation.
   */
  override suspend fun launchAuthenticationActivity(
      launchAuthenticationActivityRequest: LaunchAuthenticationActivityRequest
  ): AccountSetupAttempt {
    return launchAuthenticationActivityImpl(
        launchAuthenticationActivityRequest,
        zzbtr.API_LAYER_PUBLIC_KOTLIN_SUSPEND,
    )
  }

  private suspend fun launchAuthenticationActivityImpl(
      launchAuthenticationActivityRequest: LaunchAuthenticationActivityRequest,
      callerApiLayer: zzbtr,
  ): AccountSetupAttempt {
    val accountSetupAttempt = launchAuthenticationActivityRequest.accountSetupAttempt
    val name = accountSetupAttempt.name
    // If zzbj has data for this name, the launch continues the flow that startAccountSetupImpl
    // opened. Otherwise a new LAUNCH_AUTHENTICATION_ACTIVITY flow is opened.
    val flowData = zzbj.zza(name)
    val flowLogger =
        if (flowData != null) {
          firelogFlowLoggerFactory.zzb(flowData)
        } else {
          firelogFlowLoggerFactory.zza(zzalx.LAUNCH_AUTHENTICATION_ACTIVITY)
        }
    // The trigger records the caller's layer, unlike the second trigger in
    // launchAuthenticationIntent, which is always wire.
    val triggerBuilder = zzbsy.zza(zzbpz.zzc())
    val triggerDetailBuilder = zzbtc.zza(zzbpu.zzc())
    triggerDetailBuilder.zzb(zzbpt.LAUNCH_AUTHENTICATION_ACTIVITY_TRIGGER)
    triggerBuilder.zze(triggerDetailBuilder.zza())
    triggerBuilder.zzb(callerApiLayer)
    val accountSetupTrigger = triggerBuilder.zza()
    // The trigger is logged before validation, so rejected launches still appear in the flow.
    logAccountSetupTrigger(flowLogger, accountSetupTrigger, null)
    // Every check below throws before pendingAttempt is written, so a rejected request leaves any
    // earlier pending attempt in place.
    if (
        accountSetupAttempt.state.kind !=
            AccountSetupAttempt.StateCase.Kind.AUTHENTICATION_ACTIVITY_LAUNCH_REQUIRED_INFORMATION
    ) {
      // Unlike the checks in startAccountSetupImpl, these rejections throw without logging an
      // error event; only the trigger above is recorded.
      val errorMessage = "Invalid state of AccountSetupAttempt: ${accountSetupAttempt.state.kind}."
      throw AccountSetupInvalidStateException(errorMessage)
    }
    // zzd() is the value that handleActivityResult later passes as
    // notificationReceiverServiceComponentName.
    if (accountSetupAttempt.zzd() == null) {
      val errorMessage =
          "Invalid AccountSetupAttempt, notificationReceiverServiceComponentName is not set: $accountSetupAttempt"
      throw AccountSetupInvalidNotificationReceiverComponentException(errorMessage)
    }
    // zza() is the value that handleActivityResult later passes as adminComponentName.
    if (accountSetupAttempt.zza() == null) {
      val errorMessage =
          "Invalid AccountSetupAttempt, adminComponentName is not set: $accountSetupAttempt"
      throw AccountSetupInvalidAdminComponentException(errorMessage)
    }
    // Either device owner or profile owner is enough. This failure is a plain SecurityException,
    // not an AmapiSdkException.
    val packageName = context.packageName
    if (
        !devicePolicyManager.isDeviceOwnerApp(packageName) &&
            !devicePolicyManager.isProfileOwnerApp(packageName)
    ) {
      throw SecurityException("The caller is not a Device Owner or a Profile Owner")
    }
    // zzb() is false until the lifecycle observer has resolved the result launcher, so launching
    // without registering fails here and not inside the launch.
    if (!resultLauncher.zzb()) {
      throw IllegalStateException(
          "Could not resolve activity result launcher. " +
              "Did you register this client's lifecycle observer?"
      )
    }

    // Bundle conversion and launch failures are wrapped as AccountSetupUnknownException. The state
    // checks above throw their own types unwrapped.
    return try {
      val launchAuthInfo =
          accountSetupAttempt.state.authenticationActivityLaunchRequiredInformation()
      // The launch information's extra goes through zzkv.zza and then zzkw.zza to become the
      // Bundle that zzbp turns into the intent.
      val extra = launchAuthInfo.zza()
      val looseBundle = zzkv.zza(extra)
      val bundle = zzkw.zza(looseBundle)
      launchAuthenticationIntent(
          bundle,
          attempt = accountSetupAttempt,
          flowLogger = flowLogger,
      )
      // The returned copy reports InProgress. The real outcome arrives later through the activity
      // result in handleActivityResult().
      accountSetupAttempt
          .toBuilder()
          .setInProgress(AccountSetupAttempt.InProgress.getDefaultInstance())
          .build()
    } catch (ex: Exception) {
      // This also wraps failures from building the intent or from resultLauncher.zza.
      // pendingAttempt may already hold the new attempt when this happens.
      throw AccountSetupUnknownException("Error launching authentication activity.", ex)
    }
  }

  override fun launchAuthenticationActivityFuture(
      launchAuthenticationActivityRequest: LaunchAuthenticationActivityRequest
  ): ListenableFuture<AccountSetupAttempt> {
    return newScope()
        .future(
            block = {
              launchAuthenticationActivity(launchAuthenticationActivityRequest)
            },
        )
  }

  /**
   * Must run only after the checks in launchAuthenticationActivityImpl, because
   * handleActivityResult assumes the stored attempt passed them.
   */
  private suspend fun launchAuthenticationIntent(
      bundle: Bundle,
      attempt: AccountSetupAttempt,
      flowLogger: zzaae,
  ) {
    // The intent is built before pendingAttempt is written, so a failure here leaves the earlier
    // pending attempt in place.
    val intent = googleAccountManager.zzb(bundle)
    // Stored before resultLauncher.zza(intent) launches the activity, so the result callback
    // handleActivityResult() always finds the attempt that started it.
    pendingAttempt = attempt
    val triggerBuilder = zzbsy.zza(zzbpz.zzc())
    val triggerDetailBuilder = zzbtc.zza(zzbpu.zzc())
    triggerDetailBuilder.zzb(zzbpt.LAUNCH_AUTHENTICATION_ACTIVITY)
    triggerBuilder.zze(triggerDetailBuilder.zza())
    // The wire layer is recorded here because this event marks the launch itself, not the public
    // call that led to it.
    triggerBuilder.zzb(zzbtr.API_LAYER_WIRE)
    val accountSetupTrigger = triggerBuilder.zza()
    logAccountSetupTrigger(flowLogger, accountSetupTrigger, null)
    // The launch returns without waiting for the activity. Its result arrives later through the
    // callback set in init.
    resultLauncher.zza(intent)
  }

  override suspend fun listAccountSetupAttempts():
      List<AccountSetupAttempt> {
    // The flow logger is used only when the call fails.
    val flowLogger = firelogFlowLoggerFactory.zza(zzalx.LIST_ACCOUNT_SETUP_ATTEMPTS)
    val listRequestBuilder = zzfl.zza()
    val req = listRequestBuilder.zzA() as zzfl
    try {
      // Each returned attempt is converted separately. An empty response gives an empty list.
      return accountSetupAmapiClient
          .zzg(req, zzaqn())
          .zzc()
          .map { zzca.zza(it) }
    } catch (ex: zzasx) {
      LOG.zze("Error listing account setup attempts.", ex)
      throw toAmapiSdkException(ex, flowLogger)
    }
  }

  override fun listAccountSetupAttemptsFuture():
      ListenableFuture<List<AccountSetupAttempt>> {
    return newScope()
        .future(
            block = {
              listAccountSetupAttempts()
            },
        )
  }

  override suspend fun startAccountSetup(
      startAccountSetupRequest: StartAccountSetupRequest
  ): AccountSetupAttempt {
    return startAccountSetupImpl(startAccountSetupRequest, zzbtr.API_LAYER_PUBLIC_KOTLIN_SUSPEND)
  }

  /**
   * Called both by the public start API and by handleActivityResult. callerApiLayer tells the two
   * apart in the first event only.
   */
  private suspend fun startAccountSetupImpl(
      startAccountSetupRequest: StartAccountSetupRequest,
      callerApiLayer: zzbtr,
  ): AccountSetupAttempt {
    // Always opens a new START_ACCOUNT_SETUP flow, even when an activity result brought the call
    // here.
    val flowLogger = firelogFlowLoggerFactory.zza(zzalx.START_ACCOUNT_SETUP)
    val eventBuilder = zzbmr.zza(zzbnm.zzc())
    val eventDetailBuilder = zzbmv.zza(zzbnj.zzc())
    eventDetailBuilder.zzb(zzbni.START_ACCOUNT_SETUP_TRIGGER)
    eventBuilder.zzd(eventDetailBuilder.zza())
    eventBuilder.zzb(callerApiLayer)
    val accountSetupEvent = eventBuilder.zza()
    // Logged before any check, so invalid requests are still counted as attempts.
    logAccountSetupEvent(flowLogger, accountSetupEvent, null)
    // These are declared outside the try and assigned inside it. Every path that skips an
    // assignment throws, so both are definitely set after the try.
    val notificationReceiverServiceComponentName: ComponentName
    val adminComponent: ComponentName
    // Only zzasx is caught here. It can come from the environment call below, and it is logged as
    // UNKNOWN_EXCEPTION at the wire layer and then wrapped.
    try {
      notificationReceiverServiceComponentName =
          startAccountSetupRequest.notificationReceiverServiceComponentName
              ?: run {
                logAccountSetupError(
                    flowLogger,
                    zzbne.INVALID_NOTIFICATION_RECEIVER_COMPONENT_EXCEPTION,
                    zzbtr.API_LAYER_PUBLIC_KOTLIN_SUSPEND,
                    null,
                )
                throw AccountSetupInvalidNotificationReceiverComponentException(
                    "notificationReceiverServiceComponentName is not set in the request."
                )
              }
      // A receiver from another package is rejected before its class is looked up.
      if (context.packageName != notificationReceiverServiceComponentName.packageName) {
        logAccountSetupError(
            flowLogger,
            zzbne.INVALID_NOTIFICATION_RECEIVER_COMPONENT_EXCEPTION,
            zzbtr.API_LAYER_PUBLIC_KOTLIN_SUSPEND,
            null,
        )
        throw AccountSetupInvalidNotificationReceiverComponentException(
            "notificationReceiverServiceComponentName must belong to the same package as the calling app."
        )
      }
      val cls: Class<*>
      try {
        // Class.forName uses this class's loader, so the receiver must be loadable in the caller's
        // process.
        cls = Class.forName(notificationReceiverServiceComponentName.className)
      } catch (ex: ClassNotFoundException) {
        logAccountSetupError(
            flowLogger,
            zzbne.INVALID_NOTIFICATION_RECEIVER_COMPONENT_EXCEPTION,
            zzbtr.API_LAYER_PUBLIC_KOTLIN_SUSPEND,
            null,
        )
        throw AccountSetupInvalidNotificationReceiverComponentException(
            "Cannot find class notificationReceiverComponentName refers to.",
            ex,
        )
      }
      // The receiver must extend NotificationReceiverService, not just exist.
      if (!NotificationReceiverService::class.java.isAssignableFrom(cls)) {
        logAccountSetupError(
            flowLogger,
            zzbne.INVALID_NOTIFICATION_RECEIVER_COMPONENT_EXCEPTION,
            zzbtr.API_LAYER_PUBLIC_KOTLIN_SUSPEND,
            null,
        )
        throw AccountSetupInvalidNotificationReceiverComponentException(
            "notificationReceiverComponentName should refer to a component name which is subclass of NotificationReceiverService."
        )
      }
      val adminComponentName = startAccountSetupRequest.adminComponentName
      verifyAdminComponent(adminComponentName, flowLogger)
      // verifyAdminComponent() has already thrown on null, so this never fails. It only narrows the
      // type for use after the try block.
      adminComponent = requireNotNull(adminComponentName)
      // The request asks for the DEVICE_POLICY_CONTROLLER environment type, and the answer decides
      // whether setup continues.
      val environmentRequestBuilder = zzfj.zza()
      val environmentTypeBuilder = zzlw.zza()
      environmentTypeBuilder.zza(zzlv.DEVICE_POLICY_CONTROLLER)
      environmentRequestBuilder.zza(environmentTypeBuilder.zzA() as zzlw)
      val environmentRequest = environmentRequestBuilder.zzA() as zzfj
      val environment = accountSetupAmapiClient.zzf(environmentRequest, zzaqn())
      // Any value other than 4 is logged as ENVIRONMENT_NOT_READY and stops the setup before
      // delegation or the start request.
      if (environment.zzc() != 4) {
        logAccountSetupError(
            flowLogger,
            zzbne.ENVIRONMENT_NOT_READY,
            zzbtr.API_LAYER_WIRE,
            null,
        )
        throw EnvironmentNotReadyException("[AccountSetup] Environment is not prepared.")
      }
    } catch (ex: zzasx) {
      LOG.zze("[AccountSetup] Error getting environment", ex)
      logAccountSetupError(
          flowLogger,
          zzbne.UNKNOWN_EXCEPTION,
          zzbtr.API_LAYER_WIRE,
          zzaah.zzb(ex),
      )
      throw AccountSetupUnknownException("[AccountSetup] Error getting environment", ex)
    }
    // Runs only after every check and the environment probe pass, so a rejected request changes no
    // delegated scopes.
    delegateAppRestrictions(adminComponent)
    // The enrollment token is passed as given. Both components are flattened to "package/class"
    // form: ComponentName("com.a", "com.a.Recv") becomes "com.a/com.a.Recv".
    val requestBuilder = zzfp.zza()
    requestBuilder.zzb(startAccountSetupRequest.enrollmentToken)
    val receiverComponentBuilder = zzaq.zza(zzap.zza())
    receiverComponentBuilder.zzb(notificationReceiverServiceComponentName.flattenToString())
    requestBuilder.zzd(receiverComponentBuilder.zza())
    val adminComponentBuilder = zzaq.zza(zzap.zza())
    adminComponentBuilder.zzb(adminComponent.flattenToString())
    requestBuilder.zza(adminComponentBuilder.zza())
    // flowLogger.zzb() is sent with the request and also keys the record made after the response.
    requestBuilder.zzc(flowLogger.zzb())
    val request = requestBuilder.zzA() as zzfp
    // Errors from the send are mapped inside sendStartAccountSetupRequest, so they reach the
    // caller as AmapiSdkException subclasses.
    val response = sendStartAccountSetupRequest(request, flowLogger)
    // Pairs with zzbj.zza(name) in launchAuthenticationActivityImpl(). Once a name is recorded, a
    // later launch for that attempt uses firelogFlowLoggerFactory.zzb instead of starting a new
    // flow.
    zzbj.zzb(response.zza().zzl(), flowLogger.zzb())
    // The attempt in the response is converted and returned. Its name, zzl(), is the key stored in
    // zzbj just above.
    return zzca.zza(response.zza())
  }

  /**
   * Both the read and the write need the admin to hold the right to delegate. A SecurityException
   * from either becomes AccountSetupUnknownException.
   */
  private fun delegateAppRestrictions(adminComponent: ComponentName) {
    try {
      val clouddpc = "com.google.android.apps.work.clouddpc"
      val delegation = "delegation-app-restrictions"
      val delegatedScopes = devicePolicyManager.getDelegatedScopes(adminComponent, clouddpc)
      // The copy is a mutable set, so a scope listed twice is kept once when written back.
      val newDelegations = delegatedScopes.toMutableSet()
      LOG.zzb(
          "Current delegated scopes for Android Device Policy: $newDelegations"
      )
      if (newDelegations.contains(delegation)) {
        LOG.zzb(
            "DELEGATION_APP_RESTRICTIONS is already present in the delegated scopes for Android Device Policy."
        )
        // Returning early skips a redundant write when the scope is already granted.
        return
      }
      newDelegations.add(delegation)
      LOG.zzb(
          "About to set updated delegated scopes for Android Device Policy: $newDelegations"
      )
      // setDelegatedScopes replaces the whole scope list for the package, so the current scopes
      // are kept and one is added. For example, {a} becomes {a, delegation-app-restrictions}.
      devicePolicyManager.setDelegatedScopes(adminComponent, clouddpc, newDelegations.toList())
    } catch (ex: SecurityException) {
      throw AccountSetupUnknownException("Failed to delegate app restriction management.", ex)
    }
  }

  override fun startAccountSetupFuture(
      startAccountSetupRequest: StartAccountSetupRequest
  ): ListenableFuture<AccountSetupAttempt> {
    return newScope()
        .future(block = { startAccountSetup(startAccountSetupRequest) }, )
  }

  /**
   * Both logging and the call sit inside the try, but only zzasx is mapped; any other exception
   * passes through unchanged.
   */
  private suspend fun sendStartAccountSetupRequest(
      request: zzfp,
      flowLogger: zzaae,
  ): zzfr {
    return try {
      val eventBuilder = zzbmr.zza(zzbnm.zzc())
      val detailBuilder = zzbmv.zza(zzbnj.zzc())
      detailBuilder.zzb(zzbni.SEND_START_ACCOUTNT_SETUP_REQUEST)
      eventBuilder.zzd(detailBuilder.zza())
      eventBuilder.zzb(zzbtr.API_LAYER_WIRE)
      val accountSetupEvent = eventBuilder.zza()
      logAccountSetupEvent(flowLogger, accountSetupEvent, null)
      // The send event is logged before the call, so it is recorded even when the call fails.
      accountSetupAmapiClient.zzh(request, zzaqn())
    } catch (ex: zzasx) {
      LOG.zze("Error starting account setup.", ex)
      throw toAmapiSdkException(ex, flowLogger)
    }
  }

  /**
   * Registered as the launcher callback in init. It moves work off the callback's thread into a
   * new scope that no caller can cancel or await.
   */
  private fun handleActivityResult(result: ActivityResult) {
    // The activity result is handled on the background dispatcher.
    CoroutineScope(backgroundDispatcher).launch {
      // Read pendingAttempt once so the whole handler works on one attempt. It is null unless
      // launchAuthenticationIntent() stored an attempt before launching, so a result with no launch
      // behind it is logged and dropped.
      val currentAttempt = pendingAttempt
      if (currentAttempt == null) {
        LOG.zzb("handleActivityResult: Unexpected activity result $result")
        return@launch
      }
      val resultCode = result.resultCode
      val data = result.data

      // The result code is always logged, including for results that end the handler right after.
      LOG.zzb("handleActivityResult: result code $resultCode")

      // A cancelled activity, or one returning no data, ends here after the result code is logged.
      if (resultCode == Activity.RESULT_OK && data != null) {
        // extras may be null. It is passed unchanged to setBundleInformationFromActivityResult.
        val bundle = data.extras

        // launchAuthenticationActivityImpl() rejects attempts missing either component before
        // pendingAttempt is set, so these checks hold for any stored attempt.
        val startAccountSetupRequest =
            StartAccountSetupRequest(
                    notificationReceiverServiceComponentName = checkNotNull(
                      currentAttempt.zzd()
                    ),
                    adminComponentName = checkNotNull(currentAttempt.zza()),
                )
                .setBundleInformationFromActivityResult(bundle)

        // No caller awaits this coroutine, so a failed restart is only logged. A cancelled pending
        // intent is logged too, but the created attempt stands.
        try {
          // This runs the whole start path again with the activity-result layer: validation, the
          // environment check, delegation and the wire request.
          val createdAttempt =
              startAccountSetupImpl(
                  startAccountSetupRequest,
                  zzbtr.API_LAYER_PUBLIC_KOTLIN_ACTIVITY_RESULT,
              )
          // The new attempt's InProgress state carries the pending intent that is sent next.
          val pendingIntent = createdAttempt.inProgress.authenticationActivityPendingIntent
          LOG.zzb("Created new account ${createdAttempt.name}")
          try {
            pendingIntent.send()
          } catch (ex: PendingIntent.CanceledException) {
            LOG.zze("Account setup notification pending intent cancelled", ex)
          }
        } catch (ex: Exception) {
          LOG.zze("Failed to create account", ex)
        }
      }
    }
  }

  private companion object {
    /**
     * All log lines from this class share this one tag.
     */
    private val LOG = zzaac.zza("AndroidDeviceManagementApiAccountSetupClient")

    private fun toAmapiSdkException(
        ex: zzasx,
        flowLogger: zzaae,
    ): AmapiSdkException {
      // errorMetadata may be null. Every check below compares with true, so null metadata never
      // matches.
      val errorMetadata = ex.zza()
      // An exception without a message yields an empty message, never null.
      val message = ex.message ?: ""
      // Only ordinals 3 and 9 map to specific exceptions, and only when the metadata matches. A
      // null status or any other ordinal becomes AccountSetupUnknownException.
      when (ex.zzb().zzb()?.ordinal) {
        3 -> {
          // Only this branch logs an error event. The other mappings rely on the caller's own
          // logging.
          return if (errorMetadata?.zzg(zzku.zzc()) ==
              true) {
            logAccountSetupError(
                flowLogger,
                zzbne.INVALID_ENROLLMENT_TOKEN_EXCEPTION,
                zzbtr.API_LAYER_WIRE,
                zzaah.zzb(ex),
            )
            AccountSetupInvalidEnrollmentTokenException(message, ex)
          } else {
            AccountSetupUnknownException(message, ex)
          }
        }
        // The metadata checks run in order and the first match wins. Metadata that matches both
        // zzku.zzb() and zzku.zzd() gives the invalid-admin exception.
        9 -> {
          return when {
            errorMetadata?.zzg(zzku.zzb()) ==
                true -> {
              AccountSetupInvalidAdminComponentException(message, ex)
            }
            errorMetadata?.zzg(zzku.zzd()) ==
                true -> {
              AccountSetupInvalidNotificationReceiverComponentException(message, ex)
            }
            errorMetadata?.zzg(zzku.zza()) ==
                true -> {
              AccountSetupAttemptAlreadyInProgressException(message, ex)
            }
            else -> {
              AccountSetupUnknownException(message, ex)
            }
          }
        }
      }
      return AccountSetupUnknownException(message, ex)
    }

    /**
     * category is the event built by a caller, carrying its error or step and its API layer.
     */
    private fun logAccountSetupEvent(
        flowLogger: zzaae,
        category: zzbnm,
        detail: zzbpl?,
    ) {
      // Every event, error or trigger leaves as one ACCOUNT_SETUP_EVENT wrapper through
      // flowLogger.zzc.
      val eventBuilder = zzbmz.zza(zzbnq.zzc())
      eventBuilder.zzn(zzbub.ACCOUNT_SETUP_EVENT)
      eventBuilder.zzb(category)
      if (detail != null) {
        eventBuilder.zzq(detail)
      }
      // The optional detail is attached only when non-null.
      flowLogger.zzc(eventBuilder.zza())
    }

    /**
     * Uses the same wrapper as logAccountSetupEvent but carries a trigger in place of a category.
     */
    private fun logAccountSetupTrigger(
        flowLogger: zzaae,
        trigger: zzbpz,
        detail: zzbpl?,
    ) {
      val eventBuilder = zzbmz.zza(zzbnq.zzc())
      eventBuilder.zzn(zzbub.ACCOUNT_SETUP_EVENT)
      eventBuilder.zzr(trigger)
      flowLogger.zzc(eventBuilder.zza())
    }

    private fun logAccountSetupError(
        flowLogger: zzaae,
        e: zzbne,
        callerApiLayer: zzbtr,
        detail: zzbpl?,
    ) {
      // An error is wrapped in an event with the caller's API layer, then logged through
      // logAccountSetupEvent().
      val eventBuilder = zzbmr.zza(zzbnm.zzc())
      val errorBuilder = zzbmt.zza(zzbnf.zzc())
      errorBuilder.zzb(e)
      eventBuilder.zzc(errorBuilder.zza())
      eventBuilder.zzb(callerApiLayer)
      // detail is passed through, so a detail is attached only when the caller supplied one.
      logAccountSetupEvent(flowLogger, eventBuilder.zza(), detail)
    }
  }
}
