/*
 * Two restriction modes, PROTECTED and NORMAL, with no further data.
 */
package com.lorriRix.model

enum class RestrictionMode {
    PROTECTED,
    NORMAL
}
