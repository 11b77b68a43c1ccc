// Stand-in for the Android Management API SDK's DPC-migration attempt model (the SDK is not served).
package com.google.android.managementapi.dpcmigration.model

data class DpcMigrationAttempt(val name: String, val state: State) {
  enum class State { STATE_UNSPECIFIED, MIGRATING, SUCCEEDED, FAILED }
}
