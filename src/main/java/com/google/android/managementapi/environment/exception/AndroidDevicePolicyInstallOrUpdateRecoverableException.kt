package com.google.android.managementapi.environment.exception

/**
 * Thrown when the Android Device Policy app is not installed, or is not up to date, but it is
 * possible that an installation or update may succeed.
 */
class AndroidDevicePolicyInstallOrUpdateRecoverableException
/**
 * The message is identical to the unrecoverable variant's, so callers must distinguish the two by
 * type.
 */
@JvmOverloads
constructor(
  cause: Throwable? = null,
) :
  EnvironmentNotPreparedException(
    "Android Device Policy app is not installed or not up to date.",
    cause
  )
