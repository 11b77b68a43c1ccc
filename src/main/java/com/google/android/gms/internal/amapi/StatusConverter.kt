/*
 * Turns gRPC status exceptions into RpcStatus messages through two extension functions, one for
 * the checked exception type and one for the runtime type, built the same way. Each maps the
 * status code with toRpcCode and copies the raw numeric code into grpcCode. Only for
 * PERMISSION_DENIED does it also scan the exception message for known rejection phrases. okStatus
 * is a prebuilt success value.
 */
package com.google.android.gms.internal.amapi

/**
 * Converts gRPC status exceptions to [RpcStatus].
 */
object StatusConverter {

    private val logger = LoggerFactory.create("GrpcCallDetailsUtils")

    const val DEFAULT_CODE = 0

    val okStatus: RpcStatus =
      RpcStatusDslFactory.create(RpcStatus.newBuilder()).apply { code = RpcCode.OK
        grpcCode = GrpcStatusCode.OK.value()
        }
            .build()

    fun GrpcStatusException.toRpcStatus(): RpcStatus {
        val exception = this
        return RpcStatusDslFactory.create(RpcStatus.newBuilder()).apply {
            // Both the mapped code and the raw numeric code are stored, so a status that maps to
            // STATUS_UNRECOGNIZED still keeps its numeric value.
            code = toRpcCode(exception.status)
            grpcCode = exception.status.code.value()
            // Reads back the code just assigned on the DSL, so the details are attached only when
            // the mapping gave PERMISSION_DENIED.
            if (code == RpcCode.PERMISSION_DENIED) {
                permissionDeniedDetails =
                    PermissionDeniedDetailsDslFactory.create(PermissionDeniedDetails.newBuilder()).apply {
                        // A null message is parsed as empty, which matches no phrase, so the
                        // details are still set but with an empty reasons list.
                        reasons.addAll(parseRejectionReasons(exception.message ?: ""))
                    }.build()
            }
        }.build()
    }

    /**
     * Mirrors the GrpcStatusException variant step for step.
     */
    fun GrpcStatusRuntimeException.toRpcStatus(): RpcStatus {
        val exception = this
        return RpcStatusDslFactory.create(RpcStatus.newBuilder()).apply {
            code = toRpcCode(exception.status)
            grpcCode = exception.status.code.value()
            if (code == RpcCode.PERMISSION_DENIED) {
                permissionDeniedDetails =
                    PermissionDeniedDetailsDslFactory.create(PermissionDeniedDetails.newBuilder()).apply {
                        reasons.addAll(parseRejectionReasons(exception.message ?: ""))
                    }.build()
            }
        }.build()
    }

    /** Collects the rejection reasons named in a permission denied message. */
    private fun parseRejectionReasons(message: String): List<PermissionDeniedReason> = buildList {
        // Each check is independent and appends in this fixed order, so one message can yield
        // several reasons. For example, a message naming both the device owner and the profile
        // owner policy gives DEVICE_OWNER, then PROFILE_OWNER.
        if (message.contains("Rejected by (internal-only) security policy")) {
            add(PermissionDeniedReason.INTERNAL_ONLY)
        }
        if (message.contains("Rejected by device owner policy")) {
            add(PermissionDeniedReason.DEVICE_OWNER)
        }
        if (message.contains("Rejected by profile owner policy")) {
            add(PermissionDeniedReason.PROFILE_OWNER)
        }
        // This longer phrase does not contain the plain profile owner phrase, so an
        // organization-owned rejection adds only this reason.
        if (message.contains("Rejected by profile owner on organization-owned device policy")) {
            add(PermissionDeniedReason.PROFILE_OWNER_ON_ORGANIZATION_OWNED_DEVICE)
        }
        // Either spelling adds SIGNATURE_CHECK once, even when both appear.
        if (message.contains("Rejected by signature check security policy") ||
            message.contains("Rejected by (SHA-256 hash signature check) security policy")
        ) {
            add(PermissionDeniedReason.SIGNATURE_CHECK)
        }
        if (message.contains("Rejected by permission check security policy")) {
            add(PermissionDeniedReason.PERMISSION_CHECK)
        }
        // The Allowlist messages below have more text between "only" and the closing parenthesis,
        // so they do not also match here.
        if (message.contains("Rejected by (1st-party only) security policy")) {
            add(PermissionDeniedReason.FIRST_PARTY_ONLY)
        }
        // The match includes the trailing sentence, so an Allowlist rejection with any other
        // wording adds neither of these two reasons.
        if (message.contains("Rejected by (1st-party only Allowlist) security policy. Package not allowed.")) {
            add(PermissionDeniedReason.FIRST_PARTY_ONLY_PACKAGE_NOT_ALLOWED)
        }
        if (message.contains("Rejected by (1st-party only Allowlist) security policy. Not google-signed.")) {
            add(PermissionDeniedReason.FIRST_PARTY_ONLY_NOT_GOOGLE_SIGNED)
        }
    }

    // Maps by the ordinal of the status code; ordinal 0 and missing codes are not mapped.
    private fun toRpcCode(status: GrpcStatus): RpcCode =
        when (status.code?.ordinal) {
            1 -> RpcCode.CANCELLED
            2 -> RpcCode.UNKNOWN
            3 -> RpcCode.INVALID_ARGUMENT
            4 -> RpcCode.DEADLINE_EXCEEDED
            5 -> RpcCode.NOT_FOUND
            6 -> RpcCode.ALREADY_EXISTS
            7 -> RpcCode.PERMISSION_DENIED
            8 -> RpcCode.RESOURCE_EXHAUSTED
            9 -> RpcCode.FAILED_PRECONDITION
            10 -> RpcCode.ABORTED
            11 -> RpcCode.OUT_OF_RANGE
            12 -> RpcCode.UNIMPLEMENTED
            13 -> RpcCode.INTERNAL
            14 -> RpcCode.UNAVAILABLE
            15 -> RpcCode.DATA_LOSS
            16 -> RpcCode.UNAUTHENTICATED
            else -> {
                logger.logWarning("Unrecognized status code: $status")
                RpcCode.STATUS_UNRECOGNIZED
            }
        }

}
