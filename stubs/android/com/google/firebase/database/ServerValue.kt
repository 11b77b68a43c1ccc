// Stand-in for Firebase Realtime Database's ServerValue: TIMESTAMP is replaced by the write time when a
// DatabaseReference stores it.
package com.google.firebase.database

object ServerValue {
    @JvmField
    val TIMESTAMP: Map<String, String> = mapOf(".sv" to "timestamp")
}
