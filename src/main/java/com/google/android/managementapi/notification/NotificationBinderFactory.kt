/*
 * Builds the IBinder supplier that a LifecycleService returns from onBind. createBinderSupplier
 * turns each listener present in AmapiListeners into a zzzy entry, which pairs a fixed handler
 * class name with a service object built on the application context and that listener. It then
 * hands the list and the lifecycle service to zzzz.zzb. A null listener contributes no entry, so
 * only the handlers the app supplied are included.
 */
package com.google.android.managementapi.notification

import android.content.Context
import android.net.wifi.WifiManager
import android.os.IBinder

import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService

import com.google.android.gms.internal.amapi.zzaai
import com.google.android.gms.internal.amapi.zzav
import com.google.android.gms.internal.amapi.zzft
import com.google.android.gms.internal.amapi.CommandListenerService
import com.google.android.gms.internal.amapi.DpcMigrationListenerService
import com.google.android.gms.internal.amapi.zzvl
import com.google.android.gms.internal.amapi.zzzy
import com.google.android.gms.internal.amapi.zzzz
import com.google.common.base.Supplier

import kotlinx.coroutines.Dispatchers

/**
 * The factory for AMAPI notification services that handle notifications coming from AMAPI.
 *
 * @param applicationContext The manager app's application context, used by the services to perform
 *   necessary operations.
 */
class NotificationBinderFactory(private val applicationContext: Context) {

  private fun createBindableServices(amapiListeners: AmapiListeners): List<zzzy> {
    val context = applicationContext
    // listOfNotNull drops both the unset listeners and the literal null slots. For example, with
    // only a command listener and an app roles listener set, the list holds two entries, with the
    // command entry first.
    return listOfNotNull(
      amapiListeners.commandListener?.let {
        zzzy(
          "com.google.android.managementapi.commands.proto.wire.AmapiInitiatedCommandActionHandler",
          CommandListenerService(context, it, Dispatchers.Default),
        )
      },
      amapiListeners.dpcMigrationListener?.let {
        // ContextCompat.getSystemService can return null, so the migration service may receive a
        // null WifiManager.
        zzzy(
          "com.google.android.managementapi.dpcmigration.proto.wire.AmapiDpcMigrationHandler",
          DpcMigrationListenerService(
            context,
            it,
            ContextCompat.getSystemService(context, WifiManager::class.java),
            zzaai(context),
          ),
        )
      },
      null,
      null,
      null,
      amapiListeners.prepareEnvironmentListener?.let {
        zzzy(
          "com.google.android.managementapi.environment.proto.wire.AmapiEnvironmentHandler",
          zzvl(context, it, zzaai(context)),
        )
      },
      amapiListeners.accountSetupListener?.let {
        zzzy(
          "com.google.android.managementapi.accountsetup.proto.wire.SdkAccountSetupService",
          zzav(context, it),
        )
      },
      amapiListeners.appRolesListener?.let {
        zzzy(
          "com.google.android.managementapi.approles.proto.wire.SdkAppRolesService",
          zzft(context, it, zzaai(context)),
        )
      },
      null,
    )
  }

  /**
   * Every service object is constructed here, on each call, before the supplier is returned.
   */
  fun createBinderSupplier(
    lifecycleService: LifecycleService,
    amapiListeners: AmapiListeners
  ): Supplier<IBinder> {
    val services =
      createBindableServices(amapiListeners = amapiListeners)
    return zzzz.zzb(lifecycleService, lifecycleService, services)
  }
}
