package com.google.android.gms.internal.amapi

import com.google.common.hash.Hashing
import java.security.SecureRandom

/** A class to help generate flow id for a flow */
internal object FlowIdGenerator {

    const val FLOW_ID_VERSION = 0

    private const val FLOW_ID_SUFFIX_LENGTH = 8

    private val random = SecureRandom()

    /** Returns the SHA-256 hex digest of random bytes. */
    fun generateSuffix(): String {
        // 8 random bytes go in, and a 64-character hex string always comes out.
        val suffix = ByteArray(FLOW_ID_SUFFIX_LENGTH)
        random.nextBytes(suffix)
        return Hashing.sha256().hashBytes(suffix).toString()
    }
}
