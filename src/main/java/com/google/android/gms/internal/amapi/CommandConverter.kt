package com.google.android.gms.internal.amapi

import com.google.common.base.Converter

internal object CommandConverter : zzhg() {
  @JvmField val zzb: Converter<*, *> = zzho.zza
  @JvmField val zzc: Converter<*, *> = zzhn.zza

  /**
   * The first four overrides each copy one field from zzkc onto zzhu.
   */
  override fun zza(from: zzkc, to: zzhu) {
    to.zze(from.zzc().zza())
  }

  override fun zzb(from: zzkc, to: zzhu) {
    to.zzf(from.zze().zza())
  }

  override fun zzc(from: zzkc, to: zzhu) {
    to.zzg(from.zzg().zza())
  }

  override fun zzd(from: zzkc, to: zzhu) {
    to.zzi(from.zzd().zza())
  }

  /**
   * zze, zzf, zzg and zzh wrap the source value in a new builder before setting it on the target.
   */
  override fun zze(from: zzim, to: zzjo) {
    val builder = zzjw.zzb()
    builder.zza(from.zzc())
    to.zze(builder)
  }

  override fun zzf(from: zzim, to: zzjo) {
    val builder = zzjy.zzb()
    builder.zza(from.zze())
    to.zzf(builder)
  }

  override fun zzg(from: zzim, to: zzjo) {
    val builder = zzka.zzb()
    builder.zza(from.zzg())
    to.zzg(builder)
  }

  override fun zzh(from: zzim, to: zzjo) {
    val builder = zzjw.zzb()
    builder.zza(from.zzd())
    to.zzh(builder)
  }
}
