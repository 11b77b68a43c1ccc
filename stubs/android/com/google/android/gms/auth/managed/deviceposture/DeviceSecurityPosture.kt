// Stand-in for Google Play services' device-posture client (no served package holds it). Google Play
// services would install or update Android Device Policy before preparing the environment; there is
// no Play Store here, so this stand-in prepares only when Android Device Policy is already installed
// and otherwise answers that it can't be installed.
package com.google.android.gms.auth.managed.deviceposture

import android.content.Context
import android.content.pm.PackageManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class PrepareEnvironmentRequest(val version: Int)

/** [getStatusCode]: 0 prepared; 4 Android Device Policy missing and can't be installed. */
class PrepareEnvironmentResponse(private val statusCode: Int) {
  fun getStatusCode(): Int = statusCode
}

class PrepareEnvironmentException(val response: PrepareEnvironmentResponse) :
  Exception("Prepare environment failed: " + response.getStatusCode())

abstract class PrepareEnvironmentCallback {
  open fun onEnvironmentPreparationStateResponseReceived(response: PrepareEnvironmentResponse) {}
}

class DeviceSecurityPostureClient(private val context: Context) {
  fun prepareEnvironment(
    request: PrepareEnvironmentRequest,
    callback: PrepareEnvironmentCallback,
  ): Task<PrepareEnvironmentResponse> {
    val installed =
      try {
        context.packageManager.getPackageInfo(ANDROID_DEVICE_POLICY, 0)
        true
      } catch (e: PackageManager.NameNotFoundException) {
        false
      }
    val response = PrepareEnvironmentResponse(if (installed) 0 else 4)
    callback.onEnvironmentPreparationStateResponseReceived(response)
    return if (installed) Tasks.forResult(response) else Tasks.forException(PrepareEnvironmentException(response))
  }

  private companion object {
    const val ANDROID_DEVICE_POLICY = "com.google.android.apps.work.clouddpc"
  }
}
