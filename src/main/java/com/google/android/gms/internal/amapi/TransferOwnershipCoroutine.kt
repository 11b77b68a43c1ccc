/*
 * Captures a service, source and target components and a DpcMigrationRequest. Invoking the object
 * later forwards all of them to zzso.zzc with zzaaa.LISTENABLE_FUTURE and returns its untyped
 * result.
 */
package com.google.android.gms.internal.amapi

import android.content.ComponentName

import com.google.android.managementapi.dpcmigration.model.DpcMigrationRequest

internal class TransferOwnershipCoroutine(
    private val service: zzso,
    private val sourceComponent: ComponentName,
    private val targetComponent: ComponentName,
    private val dpcMigrationPayload: DpcMigrationRequest,
) {
    suspend operator fun invoke(): Any? {
        return zzso.zzc(
            service,
            sourceComponent,
            targetComponent,
            dpcMigrationPayload,
            zzaaa.LISTENABLE_FUTURE,
        )
    }
}
