package com.google.android.managementapi.environment.exception

/**
 * Thrown when the Android Device Policy app is not up to date.
 */
class AndroidDevicePolicyAppNotUpdatedException
/**
 * JvmOverloads adds a no-argument constructor for Java; cause defaults to null.
 */
@JvmOverloads
constructor(
  cause: Throwable? = null,
) : EnvironmentNotPreparedException("Android Device Policy app is not up to date.", cause)
