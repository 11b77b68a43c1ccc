package com.google.android.managementapi.environment

import android.content.ComponentName

import com.google.android.managementapi.common.exceptions.ApiLevelException
import com.google.android.managementapi.common.exceptions.InvalidArgumentException
import com.google.android.managementapi.environment.model.Environment
import com.google.android.managementapi.environment.model.GetEnvironmentRequest
import com.google.android.managementapi.environment.model.PrepareEnvironmentRequest
import com.google.android.managementapi.environment.model.PrepareEnvironmentResponse
import com.google.common.util.concurrent.ListenableFuture

/**
 * Call this class's functions to get the current [Environment] (via [getEnvironment]),
 * or to prepare the environment (via [prepareEnvironment]).
 */
interface EnvironmentClient {

  /** Prepares the environment described by [request]. */
  @Throws(ApiLevelException::class, InvalidArgumentException::class)
  fun prepareEnvironmentAsync(
    request: PrepareEnvironmentRequest,
    notificationServiceComponentName: ComponentName?
  ): ListenableFuture<PrepareEnvironmentResponse>

  /** This is the coroutine version of [prepareEnvironmentAsync]. */
  @Throws(ApiLevelException::class, InvalidArgumentException::class)
  suspend fun prepareEnvironment(
    request: PrepareEnvironmentRequest,
    notificationServiceComponentName: ComponentName?
  ): PrepareEnvironmentResponse

  /** Gets the current [Environment] without preparing the environment. */
  @Throws(ApiLevelException::class, InvalidArgumentException::class)
  fun getEnvironmentAsync(request: GetEnvironmentRequest): ListenableFuture<Environment>

  /** This is the coroutine version of [getEnvironmentAsync]. */
  @Throws(ApiLevelException::class, InvalidArgumentException::class)
  suspend fun getEnvironment(request: GetEnvironmentRequest): Environment
}
