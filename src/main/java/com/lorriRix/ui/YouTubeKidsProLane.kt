/*
 * Three lanes that a collection can be assigned through its lane field.
 */
package com.lorriRix.ui

enum class YouTubeKidsProLane {
    ALWAYS_ON,
    REWARD,
    CHORE
}
