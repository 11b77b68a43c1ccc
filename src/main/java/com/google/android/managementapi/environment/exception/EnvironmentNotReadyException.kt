package com.google.android.managementapi.environment.exception

/**
 * Thrown when the AMAPI environment is not ready.
 */
class EnvironmentNotReadyException(message: String, cause: Throwable? = null) :
  EnvironmentNotPreparedException(message, cause)
