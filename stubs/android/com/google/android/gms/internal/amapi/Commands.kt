// Stand-in for the Android Management API SDK's command internals (the SDK is not served): the client
// of Android Device Policy's command service, the request converters and the runners that
// LocalCommandClientImpl picks. Android Device Policy is not rebuilt, so a call to it fails with
// UNAVAILABLE.
package com.google.android.gms.internal.amapi

import android.content.Context
import com.google.android.managementapi.commands.LocalCommandClient
import com.google.android.managementapi.commands.model.Command
import com.google.android.managementapi.commands.model.IssueCommandRequest
import com.google.common.base.Converter
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/** A call of [method] on [channel]. */
class ChannelCall(val channel: zzamk, val method: String)

/** zza(method, options) starts a call on this channel. */
fun zzamk.zza(method: String, options: CallOptions) = ChannelCall(this, method)

/** zza(call, request) sends a request on a call; Android Device Policy does not answer. */
object zzblt {
  /**
   * Never sends the request: whatever the call or request, it returns an already-failed future
   * holding the channel's unavailable() error. The SDK's call is instead answered by Android
   * Device Policy with the issued command.
   */
  fun zza(call: ChannelCall, request: StandInProto): ListenableFuture<zzkc?> =
    Futures.immediateFailedFuture(call.channel.unavailable())
}

/** The client of Android Device Policy's command service: zza(request) issues a command. */
class zzjj(private val channel: zzamk, private val options: CallOptions) {
  /**
   * Also fails at once with the channel's unavailable() error and ignores the request and call
   * options, so no issued command ever comes back here, unlike the SDK's client.
   */
  fun zza(request: StandInProto): ListenableFuture<zzkc> = Futures.immediateFailedFuture(channel.unavailable())

  fun zzj(): zzamk = channel

  fun zzi(): CallOptions = options
}

object zzjl {
  fun zza(channel: zzamk) = zzjj(channel, CallOptions.DEFAULT)

  /** The get-command method. */
  fun zzb() = "GetCommand"
}

/** zza converts a wire command to the public [Command]; the command's id is its first field. */
object zzgz {
  fun zza(command: zzkc): Command = Command(command["zza"] as? String ?: "")
}

/** zza converts the public issue request to its wire form. */
object zzhc {
  fun zza(request: IssueCommandRequest): StandInProto? = StandInProto.zza(request.params.kind.name)
}

object zzhr {
  @JvmField val zza: Converter<StandInProto, StandInProto> = Converter.from({ it!!.zzA() }, { it!!.zzA() })
}

object zzhq {
  @JvmField val zza: Converter<StandInProto, StandInProto> = Converter.from({ it!!.zzA() }, { it!!.zzA() })
}

object zzho {
  @JvmField val zza: Converter<StandInProto, StandInProto> = Converter.from({ it!!.zzA() }, { it!!.zzA() })
}

object zzhn {
  @JvmField val zza: Converter<StandInProto, StandInProto> = Converter.from({ it!!.zzA() }, { it!!.zzA() })
}

/** Copies a wire command's fields between its two forms. */
abstract class zzhg {
  abstract fun zza(from: zzkc, to: zzhu)

  abstract fun zzb(from: zzkc, to: zzhu)

  abstract fun zzc(from: zzkc, to: zzhu)

  abstract fun zzd(from: zzkc, to: zzhu)

  abstract fun zze(from: zzim, to: zzjo)

  abstract fun zzf(from: zzim, to: zzjo)

  abstract fun zzg(from: zzim, to: zzjo)

  abstract fun zzh(from: zzim, to: zzjo)
}

/** Runs one command request: zza() returns the issued command. */
interface zzgw {
  suspend fun zza(): zzkc
}

/** The install-custom-app helper of a [LocalCommandClientImpl] client. */
class zzgs(val client: LocalCommandClientImpl) : LocalCommandClient.InstallCustomAppCommandHelper

/** Runs an install-custom-app request: it is issued like any other command. */
class zzlz(
  private val context: Context,
  private val client: zzjj,
  private val helper: zzgs,
  private val request: IssueCommandRequest,
  private val flowData: zzaly,
) : zzgw {
  override suspend fun zza(): zzkc = IssueCommandRunner(client, request, flowData).zza()
}

/** Error details for a log event: zza() none, zzb/zzc the status of a failed call. */
object zzaah {
  fun zza(): zzbpl = zzbpl()

  fun zzb(e: StatusException): zzbpl = zzbpl.zza(with(StatusConverter) { e.toRpcStatus() })

  fun zzc(e: GrpcStatusRuntimeException): zzbpl = zzbpl.zza(with(StatusConverter) { e.toRpcStatus() })
}
