// Stand-in for the Android Management API SDK's DPC-migration listener (the SDK is not served);
// only the members that the copies under src/main/java/com/google call.
package com.google.android.managementapi.dpcmigration

import com.google.android.managementapi.dpcmigration.model.DpcMigrationAttempt

interface DpcMigrationListener {
  fun onMigrationStateChanged(attempt: DpcMigrationAttempt)
}
