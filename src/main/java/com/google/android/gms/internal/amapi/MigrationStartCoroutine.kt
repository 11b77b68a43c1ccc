/*
 * Invoking an instance runs zzso.zzb on the held service with zzaaa.LISTENABLE_FUTURE.
 */
package com.google.android.gms.internal.amapi

internal class MigrationStartCoroutine(
    private val service: zzso,
) {
    suspend operator fun invoke(): Any? {
        return zzso.zzb(service, zzaaa.LISTENABLE_FUTURE)
    }
}
