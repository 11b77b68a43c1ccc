// Stand-in for the Android Management API SDK's generated protocol-buffer messages and builders (the
// SDK is not served). The copies only build these and hand them on (log events, wire requests), so
// one class serves every such message: it keeps each field under the name of the setter that set it.
// A setter called with no argument builds, that is returns a copy; zzA() builds and zzat() copies
// back into a builder.
package com.google.android.gms.internal.amapi

class StandInProto private constructor(private val fields: LinkedHashMap<String, Any?>) {
  constructor() : this(linkedMapOf())

  private fun set(name: String, values: Array<out Any?>): StandInProto =
    if (values.isEmpty()) {
      StandInProto(LinkedHashMap(fields))
    } else {
      // Setters change this object in place and return it, even on an object that zzA() built or
      // copied, whereas a built protobuf message never changes. Two or more values are stored
      // together as one list.
      fields[name] = if (values.size == 1) values[0] else values.toList()
      this
    }

  /** The value that setter [name] set. */
  operator fun get(name: String): Any? = fields[name]

  fun zza(vararg v: Any?) = set("zza", v)
  fun zzb(vararg v: Any?) = set("zzb", v)
  fun zzc(vararg v: Any?) = set("zzc", v)
  fun zzd(vararg v: Any?) = set("zzd", v)
  fun zze(vararg v: Any?) = set("zze", v)
  fun zzf(vararg v: Any?) = set("zzf", v)
  fun zzg(vararg v: Any?) = set("zzg", v)
  fun zzh(vararg v: Any?) = set("zzh", v)
  fun zzi(vararg v: Any?) = set("zzi", v)
  fun zzj(vararg v: Any?) = set("zzj", v)
  fun zzk(vararg v: Any?) = set("zzk", v)
  fun zzm(vararg v: Any?) = set("zzm", v)
  fun zzn(vararg v: Any?) = set("zzn", v)
  fun zzp(vararg v: Any?) = set("zzp", v)
  fun zzq(vararg v: Any?) = set("zzq", v)
  fun zzr(vararg v: Any?) = set("zzr", v)
  fun zzs(vararg v: Any?) = set("zzs", v)
  fun zzA(): StandInProto = StandInProto(LinkedHashMap(fields))
  fun zzat(): StandInProto = StandInProto(LinkedHashMap(fields))

  override fun toString() = fields.entries.joinToString(", ", "{", "}") { "${it.key}=${it.value}" }

  companion object {
    /** A new message: a copy of the given message, or one holding the given values. */
    private fun of(values: Array<out Any?>): StandInProto {
      val from = values.singleOrNull() as? StandInProto
      // A single StandInProto argument is copied. Any other non-empty arguments are stored under
      // "value", as the lone value or as a list.
      return from?.zzA() ?: StandInProto().also { if (values.isNotEmpty()) it.set("value", values) }
    }

    fun zza(vararg v: Any?) = of(v)
    fun zzb(vararg v: Any?) = of(v)
    fun zzc(vararg v: Any?) = of(v)
    fun zzd(vararg v: Any?) = of(v)
  }
}

typealias zzbmz = StandInProto
typealias zzbna = StandInProto
typealias zzbnq = StandInProto
typealias zzbth = StandInProto
typealias zzbtg = StandInProto
typealias zzbrl = StandInProto
typealias zzbtk = StandInProto
typealias zzbre = StandInProto
typealias zzbtm = StandInProto
typealias zzbrk = StandInProto
typealias zzbrc = StandInProto
typealias zzbti = StandInProto
typealias zzbtj = StandInProto
typealias zzbot = StandInProto
typealias zzbpc = StandInProto
typealias zzboz = StandInProto
typealias zzbpb = StandInProto
typealias zzbou = StandInProto
typealias zzbov = StandInProto
typealias zzbor = StandInProto
typealias zzbss = StandInProto
typealias zzboq = StandInProto
typealias zzbsk = StandInProto
typealias zzbos = StandInProto
typealias zzbsm = StandInProto
typealias zzboh = StandInProto
typealias zzbsq = StandInProto
typealias zzbol = StandInProto
typealias zzbso = StandInProto
typealias zzboj = StandInProto
typealias zzboe = StandInProto
typealias zzbns = StandInProto
typealias zzbpl = StandInProto
typealias zzbmr = StandInProto
typealias zzbnm = StandInProto
typealias zzbmv = StandInProto
typealias zzbnj = StandInProto
typealias zzbmt = StandInProto
typealias zzbnf = StandInProto
typealias zzbsy = StandInProto
typealias zzbpz = StandInProto
typealias zzbtc = StandInProto
typealias zzbpu = StandInProto
typealias zzkv = StandInProto
typealias zzyl = StandInProto
typealias zzyn = StandInProto
typealias zzym = StandInProto
typealias zzzq = StandInProto
typealias zzzp = StandInProto
typealias zzzs = StandInProto
typealias zzzr = StandInProto
typealias zzke = StandInProto
typealias zzkc = StandInProto
typealias zzhu = StandInProto
typealias zzim = StandInProto
typealias zzjo = StandInProto
typealias zzjw = StandInProto
typealias zzjy = StandInProto
typealias zzka = StandInProto
typealias zzio = StandInProto
typealias zzkg = StandInProto
typealias zzjm = StandInProto
typealias zzks = StandInProto
typealias zzkh = StandInProto
typealias zzel = StandInProto
typealias zzfl = StandInProto
typealias zzfj = StandInProto
typealias zzlw = StandInProto
typealias zzfp = StandInProto
typealias zzaq = StandInProto
typealias zzap = StandInProto
