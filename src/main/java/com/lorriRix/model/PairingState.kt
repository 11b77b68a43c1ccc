/*
 * Immutable pairing snapshot whose defaults give mode NONE, blank strings and no sync time.
 */
package com.lorriRix.model

data class PairingState(
    val mode: PairingMode = PairingMode.NONE,
    val inviteCode: String = "",
    val lastSyncAt: Long? = null,
    val linkedHouseholdName: String = ""
)
