package com.google.android.managementapi.environment.exception

/**
 * Thrown when the user has declined to consent to the installation of the Android Device Policy
 * app.
 */
class AndroidDevicePolicyInstallConsentDeclinedException
/**
 * Fixed message; JvmOverloads gives Java callers a constructor without a cause.
 */
@JvmOverloads
constructor(
  cause: Throwable? = null,
) : EnvironmentNotPreparedException("Android Device Policy install consent declined.", cause)
