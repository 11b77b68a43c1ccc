// Stand-in for the Android Management API SDK's environment helpers and wire messages (the SDK is not
// served); only the members that EnvironmentClientImpl calls.
package com.google.android.gms.internal.amapi

import android.content.Context
import android.content.pm.PackageManager
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.managementapi.environment.model.PrepareEnvironmentRequest
import com.google.common.base.Converter

/** zza(context): whether Android Device Policy is installed. */
object zzzw {
  fun zza(context: Context): Boolean =
    try {
      context.packageManager.getPackageInfo("com.google.android.apps.work.clouddpc", 0)
      true
    } catch (e: PackageManager.NameNotFoundException) {
      false
    }
}

/** Converts the prepare request to its wire form (zza) and a device-posture answer to error details (zzb). */
object zzwz {
  fun zza(request: PrepareEnvironmentRequest): zzzs = zzzs.zza(request.roles.map { zzkv.zzb(it) })

  fun zzb(response: com.google.android.gms.auth.managed.deviceposture.PrepareEnvironmentResponse): zzbrc =
    zzbti.zza(zzbrc.zzc()).zzd(response.getStatusCode()).zza()
}

/** Google Play services failures: zzb, the caller isn't authorised; zza, the API isn't available. */
object zzvm {
  fun zzb(e: ApiException): Boolean = e.statusCode == CommonStatusCodes.DEVELOPER_ERROR

  fun zza(e: ApiException): Boolean = e.statusCode == CommonStatusCodes.API_NOT_CONNECTED
}

/** zza converts a get-environment request to its wire form. */
object zzxa {
  @JvmField
  val zza: Converter<zzyn, zzzq> = Converter.from({ it!!.zzA() }, { it!!.zzA() })
}

/** The environment that Android Device Policy reports: zzb() its state, zzc() its version. */
class zzze(private val state: zzzc, private val version: Version) {
  enum class Version { VERSION_UNSPECIFIED, NOT_UP_TO_DATE, UP_TO_DATE }

  fun zzb(): zzzc = state

  fun zzc(): Version = version

  companion object {
    fun zza() = zzzb()
  }
}

/** Builds a [zzze]: zza(state) sets the state, zzA() builds. */
class zzzb {
  private var state = zzzc.ENVIRONMENT_STATE_UNSPECIFIED

  fun zza(value: zzzc) {
    state = value
  }

  fun zzA(): zzze = zzze(state, zzze.Version.VERSION_UNSPECIFIED)
}

/** Android Device Policy's answer to a prepare request: zzd() whether it has an environment, zza() that environment. */
class zzzu(private val environment: zzze?) {
  fun zzd(): Boolean = environment != null

  fun zza(): zzze = environment ?: zzze.zza().zzA()
}
