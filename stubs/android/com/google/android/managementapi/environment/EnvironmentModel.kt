// Stand-in for the Android Management API SDK's environment model and listener (the SDK is not
// served); only the members that the copies under src/main/java/com/google call.
package com.google.android.managementapi.environment.model

import com.google.android.managementapi.common.model.Role

data class GetEnvironmentRequest(val roles: List<Role> = emptyList())

data class PrepareEnvironmentRequest(val roles: List<Role> = emptyList())

data class PrepareEnvironmentResponse(val environment: Environment?) {
  class Builder {
    private var environment: Environment? = null
    fun setEnvironment(environment: Environment) = apply { this.environment = environment }
    fun build() = PrepareEnvironmentResponse(environment)
  }

  companion object {
    @JvmStatic fun builder() = Builder()
  }
}

data class Environment(val androidDevicePolicyEnvironment: AndroidDevicePolicyEnvironment?) {
  class Builder {
    private var adp: AndroidDevicePolicyEnvironment? = null
    fun setAndroidDevicePolicyEnvironment(value: AndroidDevicePolicyEnvironment) = apply { adp = value }
    fun build() = Environment(adp)
  }

  data class AndroidDevicePolicyEnvironment(val state: State?, val version: Version?) {
    enum class State { NOT_INSTALLED, INSTALLED, READY }

    enum class Version { NOT_UP_TO_DATE, UP_TO_DATE }

    class Builder {
      private var state: State? = null
      private var version: Version? = null
      fun setState(value: State) = apply { state = value }
      fun setVersion(value: Version) = apply { version = value }
      fun build() = AndroidDevicePolicyEnvironment(state, version)
    }

    companion object {
      @JvmStatic fun builder() = Builder()
    }
  }

  companion object {
    @JvmStatic fun builder() = Builder()
  }
}
