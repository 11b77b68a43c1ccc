// Stand-in for the Android Management API SDK's common exceptions and model (the SDK is not served);
// only the members that the copies under src/main/java/com/google call.
package com.google.android.managementapi.common.exceptions

open class AmapiSdkException(message: String?, cause: Throwable? = null) : Exception(message, cause)

class ApiLevelException(message: String?) : AmapiSdkException(message)

class InvalidArgumentException(message: String?, cause: Throwable? = null) : AmapiSdkException(message, cause)

/** [requestId] names the logged flow that the failed call belongs to. */
class InternalException(cause: Throwable, val requestId: String? = null) :
  AmapiSdkException(if (requestId == null) cause.message else "${cause.message} [Request ID: $requestId]", cause)
