// Stand-in for the Android Management API SDK's DPC-migration model (the SDK is not served).
package com.google.android.managementapi.dpcmigration.model

import android.net.wifi.WifiConfiguration

data class DpcMigrationAttempt(val name: String, val state: State) {
  enum class State { STATE_UNSPECIFIED, PREPARING_FOR_MIGRATION, MIGRATING }
}

data class GetDpcMigrationAttemptRequest(val name: String)

/** [migrationToken] from the Android Management API; [configuredWifiNetworks] to remove on migrating. */
data class DpcMigrationRequest(
  val migrationToken: String,
  val configuredWifiNetworks: List<WifiConfiguration> = emptyList(),
)
