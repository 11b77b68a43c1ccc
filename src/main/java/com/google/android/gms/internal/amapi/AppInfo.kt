package com.google.android.gms.internal.amapi

/** Hold required information to be able to log CloudDPC app info alongside AMAPI events. */
internal data class AppInfo(
  val versionCode: Long,
  val versionName: String,
  val versionInfoStatus: VersionInfoStatus,
  val enabledState: ComponentEnabledState,
)
