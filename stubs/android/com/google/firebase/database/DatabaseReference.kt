// Stand-in for Firebase Realtime Database's DatabaseReference: a path in the in-process tree of a
// FirebaseDatabase. setValue replaces the value at the path, updateChildren writes each (possibly
// multi-segment) key below it, and null removes; both complete at once.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DatabaseReference internal constructor(
    private val database: FirebaseDatabase,
    private val path: List<String>,
) {
    fun child(pathString: String): DatabaseReference =
        DatabaseReference(database, path + pathString.split('/').filter { it.isNotBlank() })

    fun setValue(value: Any?): Task<Void> {
        write(path, value)
        return Tasks.forResult(null)
    }

    fun updateChildren(update: Map<String, Any?>): Task<Void> {
        // Each key is written on its own here, while Firebase applies the whole update atomically.
        update.forEach { (key, value) -> write(path + key.split('/').filter { it.isNotBlank() }, value) }
        return Tasks.forResult(null)
    }

    private fun write(target: List<String>, value: Any?) = synchronized(database) {
        val resolved = resolve(value, System.currentTimeMillis())
        if (target.isEmpty()) {
            database.root.clear()
            @Suppress("UNCHECKED_CAST")
            (resolved as? Map<String, Any?>)?.let(database.root::putAll)
            return@synchronized
        }
        var node = database.root
        for (segment in target.dropLast(1)) {
            @Suppress("UNCHECKED_CAST")
            node = node.getOrPut(segment) { mutableMapOf<String, Any?>() } as? MutableMap<String, Any?>
                ?: mutableMapOf<String, Any?>().also { node[segment] = it }
        }
        // An empty map or list is kept here; Firebase stores nothing for it, as for null.
        if (resolved == null) node.remove(target.last()) else node[target.last()] = resolved
    }

    private fun resolve(value: Any?, now: Long): Any? = when {
        value == ServerValue.TIMESTAMP -> now
        value is Map<*, *> -> value.entries.associate { (key, child) -> key.toString() to resolve(child, now) }.toMutableMap()
        value is List<*> -> value.map { resolve(it, now) }
        else -> value
    }
}
