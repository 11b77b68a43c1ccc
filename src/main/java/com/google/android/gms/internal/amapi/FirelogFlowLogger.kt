/*
 * Stamps each event passed to logEvent with device and package details plus this flow's FlowData,
 * then hands it to the FirelogTransport for sending. The Android ID and the version and enabled
 * state of the package in CLOUD_DPC_PACKAGE_NAME are cached in fields. start fills the app info
 * eagerly, and logEvent fills either value lazily while it still holds its unknown default.
 * Calling start is therefore optional, and all events from one instance carry the same FlowData.
 */
package com.google.android.gms.internal.amapi

import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.core.content.pm.PackageInfoCompat

/**
 * Firelog based implementation of [FlowLogger].
 *
 * The CloudDPC app info is read on [start] and read again when an event is logged while it is
 * still unknown.
 *
 * @constructor creates a new [FirelogFlowLogger].
 * @param context the application context.
 * @param flowData The [FlowData] for the [FlowLogger].
 * @param transport The [FirelogTransport] for the [FlowLogger].
 */
internal class FirelogFlowLogger(
  private val context: Context,
  override val flowData: FlowData,
  private val transport: FirelogTransport,
) : FlowLogger {

  /**
   * Zero means not read yet. If the setting is absent, the read returns the 0 default, so it is
   * tried again on the next event.
   */
  private var androidId: Long = 0
  /**
   * Compared with UNKNOWN_APP_INFO by data class equality. Any result of readAppInfo, including
   * the not-installed and error results, has a different status, so once read it is never read
   * again.
   */
  private var appInfo: AppInfo = UNKNOWN_APP_INFO

  override fun start(): FlowLogger {
    appInfo = readAppInfo()
    return this
  }

  override fun logEvent(event: FirelogEventFactory) {
    if (androidId == 0L) {
      androidId = Settings.Secure.getLong(context.contentResolver, "android_id", 0L)
    }
    if (appInfo == UNKNOWN_APP_INFO) {
      appInfo = readAppInfo()
    }
    val dsl = FirelogEventDslFactory.create(event.toBuilder())
    dsl.androidId = androidId
    dsl.appPackageName = context.packageName
    dsl.sdkVersion = SDK_VERSION
    dsl.cloudDpcVersionCode = appInfo.versionCode
    dsl.cloudDpcVersionName = appInfo.versionName
    dsl.cloudDpcVersionInfoStatus = appInfo.versionInfoStatus
    dsl.cloudDpcEnabledState = appInfo.enabledState
    dsl.flowData = flowData
    transport.send(dsl.build())
  }

  /**
   * Never throws. A missing package gives CLOUDDPC_NOT_INSTALLED, and any other failure reading
   * package info gives CLOUDDPC_VERSION_INFO_ERROR; both come with version code 0 and an empty
   * name.
   */
  private fun readAppInfo(): AppInfo =
    try {
      val packageInfo =
        context.packageManager.getPackageInfo(
          CLOUD_DPC_PACKAGE_NAME,
          PackageManager.PackageInfoFlags.of(0),
        )
      val enabledState =
        try {
          when (context.packageManager.getApplicationEnabledSetting(CLOUD_DPC_PACKAGE_NAME)) {
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> ComponentEnabledState.ENABLED_STATE_DEFAULT
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> ComponentEnabledState.ENABLED
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED -> ComponentEnabledState.DISABLED
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER -> ComponentEnabledState.DISABLED_USER
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED ->
              ComponentEnabledState.DISABLED_UNTIL_USED
            else -> {
              run {
                logger.logWarning("Unrecognized enabled state!")
                ComponentEnabledState.ENABLED_STATE_UNRECOGNIZED
              }
            }
          }
        } catch (e: Exception) {
          logger.logWarningWithCause("Failed to get CloudDPC enabled state!", e)
          ComponentEnabledState.ENABLED_STATE_ERROR
        }
      // A null versionName becomes an empty string. getLongVersionCode puts versionCodeMajor in
      // the high 32 bits and versionCode in the low bits, so major 0 and versionCode 42 give 42.
      AppInfo(
        PackageInfoCompat.getLongVersionCode(packageInfo),
        packageInfo.versionName ?: "",
        VersionInfoStatus.CLOUDDPC_INSTALLED,
        enabledState,
      )
    }
    catch (e: Exception) {
      when (e) {
        // Expected if CloudDPC is not installed.
        is PackageManager.NameNotFoundException -> logger.logWarningWithCause(
          "CloudDPC is not installed!",
          e
        ).run {
          // The run block is called on the Unit returned by the log call and simply yields this
          // AppInfo as the value of the branch.
          AppInfo(
            0,
            "",
            VersionInfoStatus.CLOUDDPC_NOT_INSTALLED,
            ComponentEnabledState.ANDROID_COMPONENT_ENABLED_STATE_UNSPECIFIED
          )
        }
        else -> {
          logger.logWarningWithCause("Failed to get CloudDPC version info!", e)
          AppInfo(
            0,
            "",
            VersionInfoStatus.CLOUDDPC_VERSION_INFO_ERROR,
            ComponentEnabledState.ANDROID_COMPONENT_ENABLED_STATE_UNSPECIFIED,
          )
        }
      }
    }

  companion object {
    private const val CLOUD_DPC_PACKAGE_NAME = "com.google.android.apps.work.clouddpc"
    private const val SDK_VERSION = "amapi:1.7.1"
    /**
     * Marks app info as not read yet; readAppInfo never produces its UNSPECIFIED status.
     */
    private val UNKNOWN_APP_INFO =
      AppInfo(
        0L,
        "",
        VersionInfoStatus.CLOUDDPC_VERSION_INFO_STATUS_UNSPECIFIED,
        ComponentEnabledState.ANDROID_COMPONENT_ENABLED_STATE_UNSPECIFIED
      )
    private val logger = LoggerFactory.create("FirelogFlowLoggerImpl")
  }
}
