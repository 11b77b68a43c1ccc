/*
 * Two parent account positions: a primary slot and a secondary slot.
 */
package com.lorriRix.ui

enum class ParentAccountSlot {
    PRIMARY,
    SECONDARY
}
