// Stand-in for the Android Management API SDK's DPC-migration client interface and exceptions (the
// SDK is not served); only what DpcMigrationClientImpl implements and throws.
package com.google.android.managementapi.dpcmigration

import android.content.ComponentName
import com.google.android.managementapi.common.exceptions.AmapiSdkException
import com.google.android.managementapi.dpcmigration.model.DpcMigrationAttempt
import com.google.android.managementapi.dpcmigration.model.DpcMigrationRequest
import com.google.android.managementapi.dpcmigration.model.GetDpcMigrationAttemptRequest
import com.google.common.util.concurrent.ListenableFuture

interface DpcMigrationClient {
  fun getMigrationAttempt(request: GetDpcMigrationAttemptRequest): ListenableFuture<DpcMigrationAttempt?>

  suspend fun getMigrationAttemptAwait(request: GetDpcMigrationAttemptRequest): DpcMigrationAttempt?

  fun listMigrationAttempts(): ListenableFuture<List<DpcMigrationAttempt>>

  suspend fun listMigrationAttemptsAwait(): List<DpcMigrationAttempt>

  fun migrateDeviceManagementToAndroidManagementApi(
    notificationServiceComponentName: ComponentName,
    adminComponentName: ComponentName,
    migrationRequest: DpcMigrationRequest,
  ): ListenableFuture<DpcMigrationAttempt>

  suspend fun migrateDeviceManagementToAndroidManagementApiAwait(
    notificationServiceComponentName: ComponentName,
    adminComponentName: ComponentName,
    migrationRequest: DpcMigrationRequest,
  ): DpcMigrationAttempt
}

class DpcMigrationInternalException(cause: Throwable) : AmapiSdkException(cause.message, cause)

class DpcMigrationAndroidDevicePolicyNotUpToDateException(message: String) : AmapiSdkException(message)

class DpcMigrationManagedAccountException(message: String) : AmapiSdkException(message)

object DpcMigrationAndroidDevicePolicyNotInstalledException :
  AmapiSdkException("Android Device Policy is not installed.")

object DpcMigrationWifiRemovalRequestedOnCompanyOwnedDeviceException :
  AmapiSdkException("Wi-Fi network removal can't be requested on a company-owned device.")

object DpcMigrationTokenParseException : AmapiSdkException("The migration token can't be parsed.")

object DpcMigrationTokenSignatureException : AmapiSdkException("The migration token's signature is not valid.")

object DpcMigrationTokenExpiredException : AmapiSdkException("The migration token has expired.")

object DpcMigrationApiLevelException : AmapiSdkException("The device's API level does not allow the migration.")

object DpcMigrationDeviceIdMismatchException : AmapiSdkException("The migration token is for another device.")

object DpcMigrationManagementModeMismatchException :
  AmapiSdkException("The device's management mode does not match the migration token.")

object DpcMigrationDpcPackageNameMismatchException :
  AmapiSdkException("The DPC's package name does not match the migration token.")

object DpcMigrationDpcPackageSignatureMismatchException :
  AmapiSdkException("The DPC's signature does not match the migration token.")

object DpcMigrationAwaitingMigrationException : AmapiSdkException("A migration is already awaited.")

object DpcMigrationUnknownException : AmapiSdkException("The migration failed.")
