package com.google.android.managementapi.environment

import android.content.Context

import com.google.android.gms.auth.managed.deviceposture.DeviceSecurityPostureClient
import com.google.android.gms.internal.amapi.EnvironmentClientImpl
import com.google.android.gms.internal.amapi.zzaai
import com.google.android.gms.internal.amapi.zzwc

import kotlin.jvm.JvmStatic

import kotlinx.coroutines.Dispatchers

/**
 * Call this function to obtain an instance of the [EnvironmentClient] class to set up the AMAPI
 * environment through the Android Management API SDK.
 */
object EnvironmentClientFactory {

  /**
   * Each call constructs a new client from the given context and Dispatchers.Default; no instance
   * is cached between calls.
   */
  @JvmStatic
  fun create(context: Context): EnvironmentClient =
    EnvironmentClientImpl(
      context,
      zzwc(context),
      zzaai(context),
      Dispatchers.Default,
      DeviceSecurityPostureClient(context),
      { null },
    )
}
