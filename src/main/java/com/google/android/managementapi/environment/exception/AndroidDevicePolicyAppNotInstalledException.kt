package com.google.android.managementapi.environment.exception

/**
 * Thrown when the Android Device Policy app is not installed.
 */
class AndroidDevicePolicyAppNotInstalledException
/**
 * The message is fixed; only the optional cause differs between instances.
 */
@JvmOverloads
constructor(
  cause: Throwable? = null,
) : EnvironmentNotPreparedException("Android Device Policy app is not installed.", cause)
