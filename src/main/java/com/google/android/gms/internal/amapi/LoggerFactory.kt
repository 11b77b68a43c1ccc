package com.google.android.gms.internal.amapi

/**
 * A factory for creating [TaggedLogger].
 *
 * The returned instance is a TaggedLogger that is set up to work in the AMAPI Android SDK.
 */
internal object LoggerFactory {
  /**
   * Each call builds a new logger whose message prefix is className.
   */
  fun create(className: String) = TaggedLogger(className)
}
