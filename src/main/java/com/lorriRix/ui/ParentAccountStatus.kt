/*
 * Parent account state, either connected or still only invited.
 */
package com.lorriRix.ui

enum class ParentAccountStatus {
    CONNECTED,
    INVITED
}
