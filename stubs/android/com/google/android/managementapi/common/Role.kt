// Stand-in for the Android Management API SDK's Role model (the SDK is not served).
package com.google.android.managementapi.common.model

data class Role(val roleType: RoleType) {
  enum class RoleType {
    ROLE_TYPE_UNSPECIFIED,
    COMPANION_APP,
    DEVICE_POLICY_CONTROLLER,
    IDENTITY_PROVIDER,
    MOBILE_THREAT_DEFENSE_ENDPOINT_DETECTION_RESPONSE,
    SECURITY_TOOL,
  }
}
