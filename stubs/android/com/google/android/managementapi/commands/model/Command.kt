// Stand-in for the Android Management API SDK's command model (the SDK is not served).
package com.google.android.managementapi.commands.model

data class Command(val commandId: String)

data class GetCommandRequest(val commandId: String)

/** A command to issue: what it does is its [params]' kind. */
data class IssueCommandRequest(val params: Params) {
  data class Params(val kind: Kind)

  enum class Kind { KIND_UNSPECIFIED, CLEAR_APP_DATA, INSTALL_CUSTOM_APP, UNINSTALL_CUSTOM_APP, REQUEST_DEVICE_INFO }
}
