/*
 * Enumerates four pairing states, with NONE declared first.
 */
package com.lorriRix.model

enum class PairingMode {
    NONE,
    CHILD_EXPORT_READY,
    PARENT_IMPORTED_SNAPSHOT,
    CLOUD_PENDING,
}
