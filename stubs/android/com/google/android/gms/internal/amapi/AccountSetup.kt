// Stand-in for the Android Management API SDK's account-setup internals (the SDK is not served): the
// client of Android Device Policy's account-setup service (not rebuilt, so a call fails with
// UNAVAILABLE), the Google account manager, the authentication activity's launcher and the converters.
package com.google.android.gms.internal.amapi

import android.accounts.AccountManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.managementapi.accountsetup.model.AccountSetupAttempt
import java.util.concurrent.ConcurrentHashMap

/** An account-setup attempt as Android Device Policy sends it; zzl() is its name. */
class AccountSetupAttemptProto(private val name: String, val attempt: AccountSetupAttempt) {
  fun zzl(): String = name
}

/** A start or cancel answer: zza() the attempt. */
class zzfr(private val attempt: AccountSetupAttemptProto) {
  fun zza() = attempt
}

/** The client of Android Device Policy's account-setup service. */
class zzde(private val channel: zzamk) {
  /** zzc() is the environment's state; 4 is ready. */
  class EnvironmentResponse(private val state: Int) {
    fun zzc() = state
  }

  class ListResponse(private val attempts: List<AccountSetupAttemptProto>) {
    fun zzc() = attempts
  }

  /** Cancels an attempt. */
  suspend fun zza(request: zzel, metadata: ErrorMetadata): zzfr = throw channel.unavailable()

  /** Gets the environment. */
  suspend fun zzf(request: zzfj, metadata: ErrorMetadata): EnvironmentResponse = throw channel.unavailable()

  /** Lists the attempts. */
  suspend fun zzg(request: zzfl, metadata: ErrorMetadata): ListResponse = throw channel.unavailable()

  /** Starts an attempt. */
  suspend fun zzh(request: zzfp, metadata: ErrorMetadata): zzfr = throw channel.unavailable()
}

/** zza converts a wire attempt to the public [AccountSetupAttempt]. */
object zzca {
  fun zza(attempt: AccountSetupAttemptProto): AccountSetupAttempt = attempt.attempt
}

/** The flows of started attempts, by attempt name: zzb records one, zza finds it. */
object zzbj {
  private val flows = ConcurrentHashMap<String, zzaly>()

  fun zzb(name: String, flowData: zzaly) {
    flows[name] = flowData
  }

  fun zza(name: String): zzaly? = flows[name]
}

/** The Google account manager: zzb(bundle) is the intent of the authentication activity. */
class zzbp(private val accountManager: AccountManager) {
  fun zzb(bundle: Bundle): Intent =
    @Suppress("DEPRECATION")
    (bundle.getParcelable(AccountManager.KEY_INTENT) as Intent?)
      ?: throw IllegalArgumentException("The launch information holds no authentication intent")
}

/** zza turns the launch information's extra into a bundle. */
object zzkw {
  fun zza(extra: StandInProto): Bundle =
    Bundle().apply { (extra["zza"] as? Intent)?.let { putParcelable(AccountManager.KEY_INTENT, it) } }
}

/**
 * Registers the authentication activity's launcher on [registry] when its lifecycle owner is
 * created: zzb() tells whether it is registered, zza(intent) launches.
 */
class zzat(
  private val registry: ActivityResultRegistry,
  private val onResult: (ActivityResult) -> Unit,
) : DefaultLifecycleObserver {
  private var launcher: ActivityResultLauncher<Intent>? = null

  override fun onCreate(owner: LifecycleOwner) {
    launcher = registry.register("amapi-account-setup", owner, ActivityResultContracts.StartActivityForResult(), onResult)
  }

  fun zzb(): Boolean = launcher != null

  fun zza(intent: Intent) {
    launcher!!.launch(intent)
  }
}
