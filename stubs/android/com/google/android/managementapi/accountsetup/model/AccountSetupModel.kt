// Stand-in for the Android Management API SDK's account-setup model (the SDK is not served); only
// the members that the copy AccountSetupClientImpl calls.
package com.google.android.managementapi.accountsetup.model

import android.app.PendingIntent
import android.content.ComponentName
import android.os.Bundle
import com.google.android.gms.internal.amapi.StandInProto

/**
 * An account-setup attempt: its [name], its [state], and while in progress the pending intent of
 * the authentication activity. zzd() and zza() are its notification receiver and admin components.
 */
data class AccountSetupAttempt(
  val name: String,
  val state: StateCase,
  private val notificationReceiverServiceComponentName: ComponentName?,
  private val adminComponentName: ComponentName?,
  private val inProgressState: InProgress? = null,
) {
  val inProgress: InProgress get() = inProgressState ?: InProgress.getDefaultInstance()

  fun zzd(): ComponentName? = notificationReceiverServiceComponentName

  fun zza(): ComponentName? = adminComponentName

  fun toBuilder() = Builder(this)

  class Builder(private var attempt: AccountSetupAttempt) {
    fun setInProgress(value: InProgress) = apply { attempt = attempt.copy(inProgressState = value) }

    fun build() = attempt
  }

  /** The attempt's state: [kind], and what launching the authentication activity needs. */
  class StateCase(val kind: Kind, private val launchInformation: LaunchInformation? = null) {
    enum class Kind { IN_PROGRESS, AUTHENTICATION_ACTIVITY_LAUNCH_REQUIRED_INFORMATION }

    fun authenticationActivityLaunchRequiredInformation(): LaunchInformation = launchInformation!!

    override fun toString() = kind.name
  }

  /** zza() is the extra that the authentication activity is started with. */
  class LaunchInformation(private val extra: StandInProto) {
    fun zza(): StandInProto = extra
  }

  class InProgress(private val pendingIntent: PendingIntent?) {
    val authenticationActivityPendingIntent: PendingIntent get() = pendingIntent!!

    companion object {
      fun getDefaultInstance() = InProgress(null)
    }
  }
}

data class CancelAccountSetupAttemptRequest(val accountSetupAttempt: AccountSetupAttempt)

data class LaunchAuthenticationActivityRequest(val accountSetupAttempt: AccountSetupAttempt)

data class StartAccountSetupRequest(
  val notificationReceiverServiceComponentName: ComponentName?,
  val adminComponentName: ComponentName?,
  val enrollmentToken: String? = null,
) {
  /** The enrollment token that the authentication activity returned. */
  fun setBundleInformationFromActivityResult(bundle: Bundle?) =
    copy(enrollmentToken = bundle?.getString("enrollmentToken") ?: enrollmentToken)
}
