package com.google.android.managementapi.environment.exception

/**
 * Thrown when the Android Device Policy app is disabled.
 */
class AndroidDevicePolicyAppDisabledException
/**
 * JvmOverloads lets Java callers omit the cause, which then stays null.
 */
@JvmOverloads
constructor(
  cause: Throwable? = null,
) : EnvironmentNotPreparedException("Android Device Policy app is disabled.", cause)
