/*
 * Pairs a GoogleControlState with a PairingState as one private value.
 */
package com.lorriRix.ui

import com.lorriRix.model.GoogleControlState
import com.lorriRix.model.PairingState

private data class GoogleControlSnapshot(
    val googleControl: GoogleControlState,
    val pairingState: PairingState
)
