/*
 * Base service for apps that receive AMAPI notifications. Each get*Listener hook returns null
 * unless a subclass overrides it. The final onCreate runs super.onCreate, then setupInjection,
 * then builds the binder supplier from NotificationReceiverServiceListeners(this). onBind returns
 * whatever that supplier gives.
 */
package com.google.android.managementapi.notification

import android.content.Intent
import android.os.IBinder

import androidx.lifecycle.LifecycleService

import com.google.android.managementapi.accountsetup.AccountSetupListener
import com.google.android.managementapi.approles.AppRolesListener
import com.google.android.managementapi.commands.CommandListener
import com.google.android.managementapi.dpcmigration.DpcMigrationListener
import com.google.android.managementapi.environment.EnvironmentListener
import com.google.common.base.Supplier

/**
 * By Extending this class and providing callbacks using overriding of [AccountSetupListener] you
 * can listen to account setup notifications sent via Android Management API.
 */
abstract class NotificationReceiverService : LifecycleService() {
  /**
   * Both fields are assigned only in onCreate, so reading them earlier throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var binderFactory: NotificationBinderFactory
  private lateinit var binderSupplier: Supplier<IBinder>

  open fun getCommandListener(): CommandListener? {
    return null
  }

  open fun getDpcMigrationListener(): DpcMigrationListener? {
    return null
  }

  open fun getPrepareEnvironmentListener(): EnvironmentListener? {
    return null
  }

  open fun getAccountSetupListener(): AccountSetupListener? {
    return null
  }

  open fun getAppRolesListener(): AppRolesListener? {
    return null
  }

  /**
   * Runs before the factory and listeners wrapper are created, so anything it initializes is
   * already in place for them.
   */
  protected open fun setupInjection() {}

  final override fun onCreate() {
    super.onCreate()
    setupInjection()
    binderFactory = NotificationBinderFactory(applicationContext)
    binderSupplier = binderFactory.createBinderSupplier(
      lifecycleService = this,
      NotificationReceiverServiceListeners(this),
    )
  }

  final override fun onBind(intent: Intent): IBinder? {
    // The result of super.onBind is discarded; the call only lets LifecycleService record the
    // bind.
    super.onBind(intent)
    return binderSupplier.get()
  }
}
