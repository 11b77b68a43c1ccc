// Stand-in for the Android Management API SDK's DeviceClient interface (the SDK is not served).
package com.google.android.managementapi.device

import com.google.android.managementapi.device.model.Device
import com.google.android.managementapi.device.model.GetDeviceRequest
import com.google.common.util.concurrent.ListenableFuture

interface DeviceClient {
  fun getDevice(request: GetDeviceRequest): ListenableFuture<Device>

  suspend fun getDeviceAwait(request: GetDeviceRequest): Device
}
