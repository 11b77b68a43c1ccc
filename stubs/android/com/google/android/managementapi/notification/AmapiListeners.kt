// Stand-in for the Android Management API SDK's listener set (the SDK is not served): the listeners
// that NotificationBinderFactory reads, and the set taken from a NotificationReceiverService.
package com.google.android.managementapi.notification

import com.google.android.managementapi.accountsetup.AccountSetupListener
import com.google.android.managementapi.approles.AppRolesListener
import com.google.android.managementapi.commands.CommandListener
import com.google.android.managementapi.dpcmigration.DpcMigrationListener
import com.google.android.managementapi.environment.EnvironmentListener

interface AmapiListeners {
  val commandListener: CommandListener?
  val dpcMigrationListener: DpcMigrationListener?
  val prepareEnvironmentListener: EnvironmentListener?
  val accountSetupListener: AccountSetupListener?
  val appRolesListener: AppRolesListener?
}

internal class NotificationReceiverServiceListeners(service: NotificationReceiverService) : AmapiListeners {
  override val commandListener = service.getCommandListener()
  override val dpcMigrationListener = service.getDpcMigrationListener()
  override val prepareEnvironmentListener = service.getPrepareEnvironmentListener()
  override val accountSetupListener = service.getAccountSetupListener()
  override val appRolesListener = service.getAppRolesListener()
}
