package com.google.android.managementapi.environment.exception

import com.google.android.managementapi.common.exceptions.AmapiSdkException

/**
 * Thrown when the AMAPI environment has not been prepared.
 */
sealed class EnvironmentNotPreparedException(message: String, cause: Throwable? = null) :
  AmapiSdkException(message, cause)
