package com.google.android.managementapi.environment.exception

/**
 * Thrown when the Google Play Store update fails and the failure is deemed unrecoverable.
 */
class PlayStoreUpdateUnrecoverableException
/**
 * Fixed message; JvmOverloads supplies a no-argument constructor for Java callers.
 */
@JvmOverloads
constructor(
  cause: Throwable? = null,
) : EnvironmentNotPreparedException("Play Store update failed.", cause)
