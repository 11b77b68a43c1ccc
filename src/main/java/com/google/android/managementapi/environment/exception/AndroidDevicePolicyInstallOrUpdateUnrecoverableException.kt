package com.google.android.managementapi.environment.exception

/**
 * Thrown when the Android Device Policy app is not installed or is not up to date and the app
 * will not be able to be installed or updated.
 */
class AndroidDevicePolicyInstallOrUpdateUnrecoverableException
/**
 * Shares its message with the recoverable variant; only the exception type tells them apart.
 */
@JvmOverloads
constructor(
  cause: Throwable? = null,
) :
  EnvironmentNotPreparedException(
    "Android Device Policy app is not installed or not up to date.",
    cause
  )
