// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database is not served): each
// database URL is a JSON-like tree held in this process, written through DatabaseReference. Only the
// members that the app calls are here.
package com.google.firebase.database

class FirebaseDatabase private constructor() {
    internal val root = mutableMapOf<String, Any?>()

    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    companion object {
        private val instances = mutableMapOf<String, FirebaseDatabase>()

        @JvmStatic
        @Synchronized
        fun getInstance(url: String): FirebaseDatabase = instances.getOrPut(url.trimEnd('/')) { FirebaseDatabase() }
    }
}
