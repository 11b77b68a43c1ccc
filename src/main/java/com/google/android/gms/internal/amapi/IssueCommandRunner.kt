package com.google.android.gms.internal.amapi

import com.google.android.managementapi.commands.model.IssueCommandRequest
import kotlinx.coroutines.guava.await

/** Runs an issue command request. */
class IssueCommandRunner(
  client: zzjj,
  request: IssueCommandRequest,
  flowData: zzaly
) : zzgw {
  private val client: zzjj = client
  private val request: IssueCommandRequest = request
  private val flowData: zzaly = flowData

  override suspend fun zza(): zzkc {
    // A null conversion at either step throws before any call is made. The flow data is attached
    // to the request so the call can be tied to its logged flow.
    return client
      .zza(
        zzjm.zza(
            (zzhr.zza.convert(zzhc.zza(request)!!)!! as zzks).zzat() as zzkh
          )
          .apply { zzb(this@IssueCommandRunner.flowData) }
          .zza()
      )
      .await()
  }
}
