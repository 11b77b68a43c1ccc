package com.google.android.managementapi.environment.exception

/**
 * Thrown when the Google Play Services app is not up to date.
 */
class GooglePlayServicesAppNotUpdatedException
/**
 * JvmOverloads lets Java callers construct this without a cause, leaving it null.
 */
@JvmOverloads
constructor(
  cause: Throwable? = null,
) : EnvironmentNotPreparedException("Google Play Services app is not up to date.", cause)
