// Stand-in for the Android Management API SDK's account-setup client interface and exceptions (the
// SDK is not served); only what the copy AccountSetupClientImpl implements and throws.
package com.google.android.managementapi.accountsetup

import androidx.lifecycle.LifecycleObserver
import com.google.android.managementapi.accountsetup.model.AccountSetupAttempt
import com.google.android.managementapi.accountsetup.model.CancelAccountSetupAttemptRequest
import com.google.android.managementapi.accountsetup.model.LaunchAuthenticationActivityRequest
import com.google.android.managementapi.accountsetup.model.StartAccountSetupRequest
import com.google.android.managementapi.common.exceptions.AmapiSdkException
import com.google.common.util.concurrent.ListenableFuture

interface AccountSetupClient {
  /** Registers the authentication activity's launcher; add it to the activity's lifecycle. */
  val lifecycleObserver: LifecycleObserver

  suspend fun startAccountSetup(startAccountSetupRequest: StartAccountSetupRequest): AccountSetupAttempt

  fun startAccountSetupFuture(startAccountSetupRequest: StartAccountSetupRequest): ListenableFuture<AccountSetupAttempt>

  suspend fun listAccountSetupAttempts(): List<AccountSetupAttempt>

  fun listAccountSetupAttemptsFuture(): ListenableFuture<List<AccountSetupAttempt>>

  suspend fun launchAuthenticationActivity(
    launchAuthenticationActivityRequest: LaunchAuthenticationActivityRequest
  ): AccountSetupAttempt

  fun launchAuthenticationActivityFuture(
    launchAuthenticationActivityRequest: LaunchAuthenticationActivityRequest
  ): ListenableFuture<AccountSetupAttempt>

  suspend fun cancelAccountSetupAttempt(
    cancelAccountSetupAttemptRequest: CancelAccountSetupAttemptRequest
  ): AccountSetupAttempt

  fun cancelAccountSetupAttemptFuture(
    cancelAccountSetupAttemptRequest: CancelAccountSetupAttemptRequest
  ): ListenableFuture<AccountSetupAttempt>
}

class AccountSetupAttemptAlreadyInProgressException(message: String, cause: Throwable? = null) :
  AmapiSdkException(message, cause)

class AccountSetupInvalidAdminComponentException(message: String, cause: Throwable? = null) :
  AmapiSdkException(message, cause)

class AccountSetupInvalidEnrollmentTokenException(message: String, cause: Throwable? = null) :
  AmapiSdkException(message, cause)

class AccountSetupInvalidNotificationReceiverComponentException(message: String, cause: Throwable? = null) :
  AmapiSdkException(message, cause)

class AccountSetupInvalidStateException(message: String, cause: Throwable? = null) : AmapiSdkException(message, cause)

class AccountSetupUnknownException(message: String, cause: Throwable? = null) : AmapiSdkException(message, cause)
