package com.google.android.gms.internal.amapi

import android.content.Context
import com.google.android.managementapi.commands.CommandListener
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CommandListenerService(
  context: Context,
  commandListener: CommandListener,
  coroutineDispatcher: CoroutineDispatcher,
) : zzjf() {
  private val listener: CommandListener = commandListener
  private val scope = CoroutineScope(coroutineDispatcher)
  override fun zzc(command: zzkc, responseObserver: zzbmc) {
    // Returns before the listener runs; the observer is answered from the coroutine.
    scope.launch {
      // One status is sent and the stream completed only after the listener returns. Any
      // throwable, including one from the listener, goes to the observer as an error with its
      // message and cause.
      try {
        listener.onCommandStatusChanged(zzgz.zza(command))
        val commandStatusProto = zzke.zzb()
        responseObserver.zzc(commandStatusProto)
        responseObserver.zza()
      } catch (t: Throwable) {
        responseObserver.zzb(
          zzasx(zzasw.zzc.zzh(t.message).zzg(t), null)
        )
      }
    }
  }
}
