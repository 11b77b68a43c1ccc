// Stand-in for the Android Management API SDK's handlers and wire messages for the notifications that
// Android Device Policy sends to this app's NotificationReceiverService (the SDK is not served); only
// the members that the copies call.
package com.google.android.gms.internal.amapi

import android.content.Context
import com.google.android.managementapi.accountsetup.AccountSetupListener
import com.google.android.managementapi.approles.AppRolesListener
import com.google.android.managementapi.dpcmigration.model.DpcMigrationAttempt
import com.google.android.managementapi.environment.EnvironmentListener
import com.google.common.base.Converter

/** The handler of environment notifications. */
class zzvl(val context: Context, val listener: EnvironmentListener, val flowLoggerFactory: zzaai)

/** The handler of account-setup notifications. */
class zzav(val context: Context, val listener: AccountSetupListener)

/** The handler of app-role notifications. */
class zzft(val context: Context, val listener: AppRolesListener, val flowLoggerFactory: zzaai)

/** The handler base for DPC-migration notifications: zza(attempt) handles one attempt. */
abstract class zztk {
  abstract suspend fun zza(migrationAttempt: zzty): zzua
}

/** A DPC-migration notification: zza() the attempt, zzd() the flow it is logged under. */
class zzty(private val attempt: Attempt, private val flowData: zzaly) {
  fun zza(): Attempt = attempt

  fun zzd(): zzaly = flowData

  /** zzi() the name, zzc() the state, zza() the current admin, zzd() the Wi-Fi networks to remove. */
  class Attempt(
    private val name: String,
    private val state: DpcMigrationAttempt.State,
    private val admin: Admin,
    private val wifiNetworkRemoval: zztv,
  ) {
    fun zzi(): String = name

    fun zzc(): DpcMigrationAttempt.State = state

    fun zza(): Admin = admin

    fun zzd(): zztv = wifiNetworkRemoval
  }

  /** An admin component: zze() its package, zzd() its class. */
  class Admin(private val packageName: String, private val className: String) {
    fun zze(): String = packageName

    fun zzd(): String = className
  }
}

/** The answer to a DPC-migration notification. */
class zzua private constructor() {
  companion object {
    fun zzb() = zzua()
  }
}

/** Thrown when a Wi-Fi network removal failed and the remaining removals were skipped. */
class zzss : Exception("Wi-Fi network removal stopped after a failure")

/** The Wi-Fi networks to remove: zzc() the networks, zzd() whether to go on after a failure. */
class zztv(private val networks: List<zzvg>, private val continueOnFailure: Boolean) {
  fun zzc(): List<zzvg> = networks

  fun zzd(): Boolean = continueOnFailure
}

/** A Wi-Fi network: zza() its network id, zzd() its SSID. */
class zzvg(private val networkId: Int, private val ssid: String) {
  fun zza(): Int = networkId

  fun zzd(): String = ssid

  companion object {
    fun zzb() = zzvg(-1, "")
  }
}

/** Builds a [zzvg]: zzb(id), zzc(ssid), zza() builds. */
class zztq private constructor(private var networkId: Int, private var ssid: String) {
  fun zzb(value: Int) {
    networkId = value
  }

  fun zzc(value: String?) {
    ssid = value ?: ""
  }

  fun zza() = zzvg(networkId, ssid)

  companion object {
    fun zza(from: zzvg) = zztq(from.zza(), from.zzd())
  }
}

/** zza converts an attempt's state to its logged form. */
object zzsq {
  @JvmField
  val zza: Converter<DpcMigrationAttempt.State, zzbuh> =
    Converter.from({ zzbuh.valueOf(it!!.name) }, { DpcMigrationAttempt.State.valueOf(it!!.name) })
}
