// Stand-in for the Android Management API SDK's command listener (the SDK is not served); only the
// members that the copies under src/main/java/com/google call.
package com.google.android.managementapi.commands

import com.google.android.managementapi.commands.model.Command

interface CommandListener {
  fun onCommandStatusChanged(command: Command)
}
