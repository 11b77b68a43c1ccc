// Stand-in for the Android Management API SDK's device model (the SDK is not served): builders with
// only the setters that DeviceClientImpl calls.
package com.google.android.managementapi.device.model

import com.google.android.gms.internal.amapi.Message
import java.time.Instant

class GetDeviceRequest

/** Why a field of the device could not be read. */
data class FieldMetadata(val reason: String)

/** A security patch, by its date. */
data class SecurityPatchInfo(val patchLevel: String)

class Device private constructor(fields: Map<String, Any?>) : Message(fields) {
  class Builder : Message.Builder<Device>(::Device) {
    fun setApplicationReports(value: List<ApplicationReport>) = set("applicationReports", value)
    fun setApplicationReportsMetadata(value: FieldMetadata) = set("applicationReportsMetadata", value)
    fun setOwnership(value: Ownership) = set("ownership", value)
    fun setOwnershipMetadata(value: FieldMetadata) = set("ownershipMetadata", value)
    fun setManagementMode(value: ManagementMode) = set("managementMode", value)
    fun setManagementModeMetadata(value: FieldMetadata) = set("managementModeMetadata", value)
    fun setManagementAppPackageName(value: String) = set("managementAppPackageName", value)
    fun setManagementAppPackageNameMetadata(value: FieldMetadata) = set("managementAppPackageNameMetadata", value)
    fun setWorkProfileState(value: WorkProfileState) = set("workProfileState", value)
    fun setWorkProfileStateMetadata(value: FieldMetadata) = set("workProfileStateMetadata", value)
    fun zzr(value: String) = set("deviceId", value)
    fun zzs(value: FieldMetadata) = set("deviceIdMetadata", value)
    fun setSoftwareInfo(value: SoftwareInfo) = set("softwareInfo", value)
    fun setSoftwareInfoMetadata(value: FieldMetadata) = set("softwareInfoMetadata", value)
    fun setHardwareInfo(value: HardwareInfo) = set("hardwareInfo", value)
    fun setHardwareInfoMetadata(value: FieldMetadata) = set("hardwareInfoMetadata", value)
    fun setNetworkInfo(value: NetworkInfo) = set("networkInfo", value)
    fun setNetworkInfoMetadata(value: FieldMetadata) = set("networkInfoMetadata", value)
    fun setDeviceSettings(value: DeviceSettings) = set("deviceSettings", value)
    fun setDeviceSettingsMetadata(value: FieldMetadata) = set("deviceSettingsMetadata", value)
    fun setManagementProviderInfo(value: ManagementProviderInfo) = set("managementProviderInfo", value)
    fun setManagementProviderInfoMetadata(value: FieldMetadata) = set("managementProviderInfoMetadata", value)
  }

  enum class Ownership { OWNERSHIP_UNSPECIFIED, COMPANY_OWNED, PERSONALLY_OWNED }

  enum class ManagementMode { MANAGEMENT_MODE_UNSPECIFIED, DEVICE_OWNER, PROFILE_OWNER, UNMANAGED }

  enum class WorkProfileState { WORK_PROFILE_STATE_UNSPECIFIED, WORK_PROFILE_PRESENT, WORK_PROFILE_NOT_PRESENT }

  companion object {
    @JvmStatic fun builder() = Builder()
  }
}

class ApplicationReport private constructor(fields: Map<String, Any?>) : Message(fields) {
  class Builder : Message.Builder<ApplicationReport>(::ApplicationReport) {
    fun setPackageName(value: String) = set("packageName", value)
    fun setPackageNameMetadata(value: FieldMetadata) = set("packageNameMetadata", value)
    fun setVersionName(value: String) = set("versionName", value)
    fun setVersionNameMetadata(value: FieldMetadata) = set("versionNameMetadata", value)
    fun setLongVersionCode(value: Long) = set("longVersionCode", value)
    fun setLongVersionCodeMetadata(value: FieldMetadata) = set("longVersionCodeMetadata", value)
    fun setSigningKeyCertSha256Fingerprints(value: List<String>) = set("signingKeyCertSha256Fingerprints", value)
    fun setSigningKeyCertSha256FingerprintsMetadata(value: FieldMetadata) = set("signingKeyCertSha256FingerprintsMetadata", value)
    fun setLastUpdateTime(value: Instant) = set("lastUpdateTime", value)
    fun setLastUpdateTimeMetadata(value: FieldMetadata) = set("lastUpdateTimeMetadata", value)
    fun setInstallerPackageName(value: String) = set("installerPackageName", value)
    fun setInstallerPackageNameMetadata(value: FieldMetadata) = set("installerPackageNameMetadata", value)
    fun setApplicationSource(value: ApplicationSource) = set("applicationSource", value)
    fun setApplicationSourceMetadata(value: FieldMetadata) = set("applicationSourceMetadata", value)
  }

  enum class ApplicationSource { APPLICATION_SOURCE_UNSPECIFIED, SYSTEM_APP_FACTORY_VERSION, SYSTEM_APP_UPDATED_VERSION, INSTALLED_FROM_PLAY_STORE }

  companion object {
    @JvmStatic fun builder() = Builder()
  }
}

class SoftwareInfo private constructor(fields: Map<String, Any?>) : Message(fields) {
  class Builder : Message.Builder<SoftwareInfo>(::SoftwareInfo) {
    fun setAndroidVersion(value: String) = set("androidVersion", value)
    fun setAndroidVersionMetadata(value: FieldMetadata) = set("androidVersionMetadata", value)
    fun setAndroidDevicePolicyVersionCode(value: Long) = set("androidDevicePolicyVersionCode", value)
    fun setAndroidDevicePolicyVersionCodeMetadata(value: FieldMetadata) = set("androidDevicePolicyVersionCodeMetadata", value)
    fun setAndroidDevicePolicyVersionName(value: String) = set("androidDevicePolicyVersionName", value)
    fun setAndroidDevicePolicyVersionNameMetadata(value: FieldMetadata) = set("androidDevicePolicyVersionNameMetadata", value)
    fun setAndroidSdkVersion(value: Int) = set("androidSdkVersion", value)
    fun setAndroidSdkVersionMetadata(value: FieldMetadata) = set("androidSdkVersionMetadata", value)
    fun setWebviewPackage(value: String) = set("webviewPackage", value)
    fun setWebviewPackageMetadata(value: FieldMetadata) = set("webviewPackageMetadata", value)
    fun setPublishedSecurityPatchInfos(value: List<SecurityPatchInfo>) = set("publishedSecurityPatchInfos", value)
    fun setPublishedSecurityPatchInfosMetadata(value: FieldMetadata) = set("publishedSecurityPatchInfosMetadata", value)
    fun setDeviceSecurityPatchInfos(value: List<SecurityPatchInfo>) = set("deviceSecurityPatchInfos", value)
    fun setDeviceSecurityPatchInfosMetadata(value: FieldMetadata) = set("deviceSecurityPatchInfosMetadata", value)
    fun setSystemUpdateInfo(value: SystemUpdateInfo) = set("systemUpdateInfo", value)
    fun setSystemUpdateInfoMetadata(value: FieldMetadata) = set("systemUpdateInfoMetadata", value)
  }

  class SystemUpdateInfo private constructor(fields: Map<String, Any?>) : Message(fields) {
    class Builder : Message.Builder<SystemUpdateInfo>(::SystemUpdateInfo) {
      fun setUpdateStatus(value: UpdateStatus) = set("updateStatus", value)
      fun setUpdateStatusMetadata(value: FieldMetadata) = set("updateStatusMetadata", value)
      fun setUpdateReceivedTime(value: Instant) = set("updateReceivedTime", value)
      fun setUpdateReceivedTimeMetadata(value: FieldMetadata) = set("updateReceivedTimeMetadata", value)
    }

    enum class UpdateStatus { UPDATE_STATUS_UNKNOWN, UP_TO_DATE, UNKNOWN_UPDATE_AVAILABLE, SECURITY_UPDATE_AVAILABLE, OS_UPDATE_AVAILABLE }

    companion object {
      @JvmStatic fun builder() = Builder()
    }
  }

  companion object {
    @JvmStatic fun builder() = Builder()
  }
}

class HardwareInfo private constructor(fields: Map<String, Any?>) : Message(fields) {
  class Builder : Message.Builder<HardwareInfo>(::HardwareInfo) {
    fun setBrand(value: String) = set("brand", value)
    fun setBrandMetadata(value: FieldMetadata) = set("brandMetadata", value)
    fun setHardware(value: String) = set("hardware", value)
    fun setHardwareMetadata(value: FieldMetadata) = set("hardwareMetadata", value)
    fun setManufacturer(value: String) = set("manufacturer", value)
    fun setManufacturerMetadata(value: FieldMetadata) = set("manufacturerMetadata", value)
    fun setModel(value: String) = set("model", value)
    fun setModelMetadata(value: FieldMetadata) = set("modelMetadata", value)
    fun setDevice(value: String) = set("device", value)
    fun setDeviceMetadata(value: FieldMetadata) = set("deviceMetadata", value)
    fun setProduct(value: String) = set("product", value)
    fun setProductMetadata(value: FieldMetadata) = set("productMetadata", value)
    fun zza(value: String) = set("serial", value)
    fun zzi(value: FieldMetadata) = set("serialMetadata", value)
  }

  companion object {
    @JvmStatic fun builder() = Builder()
  }
}

class NetworkInfo private constructor(fields: Map<String, Any?>) : Message(fields) {
  class Builder : Message.Builder<NetworkInfo>(::NetworkInfo) {
    fun setNetworkParams(value: List<NetworkParams>) = set("networkParams", value)
    fun setNetworkParamsMetadata(value: FieldMetadata) = set("networkParamsMetadata", value)
  }

  class NetworkParams private constructor(fields: Map<String, Any?>) : Message(fields) {
    class Builder : Message.Builder<NetworkParams>(::NetworkParams) {
      fun setNetworkTransport(value: List<NetworkTransport>) = set("networkTransport", value)
      fun setNetworkTransportMetadata(value: FieldMetadata) = set("networkTransportMetadata", value)
      fun setWifiSecurityLevel(value: WifiSecurityLevel) = set("wifiSecurityLevel", value)
      fun setWifiSecurityLevelMetadata(value: FieldMetadata) = set("wifiSecurityLevelMetadata", value)
      fun setPrivateDnsState(value: PrivateDnsState) = set("privateDnsState", value)
      fun setPrivateDnsStateMetadata(value: FieldMetadata) = set("privateDnsStateMetadata", value)
    }

    enum class NetworkTransport { NETWORK_TRANSPORT_UNSPECIFIED, WIFI, CELLULAR, USB, BLUETOOTH, ETHERNET, LOWPAN, THREAD, WIFI_AWARE, VPN }

    enum class WifiSecurityLevel { WIFI_SECURITY_UNSPECIFIED, OPEN, PERSONAL, ENTERPRISE_EAP, ENTERPRISE_192 }

    enum class PrivateDnsState { PRIVATE_DNS_STATE_UNSPECIFIED, ACTIVE, INACTIVE }

    companion object {
      @JvmStatic fun builder() = Builder()
    }
  }

  companion object {
    @JvmStatic fun builder() = Builder()
  }
}

class DeviceSettings private constructor(fields: Map<String, Any?>) : Message(fields) {
  class Builder : Message.Builder<DeviceSettings>(::DeviceSettings) {
    fun setScreenLockComplexity(value: ScreenLockComplexity) = set("screenLockComplexity", value)
    fun setScreenLockComplexityMetadata(value: FieldMetadata) = set("screenLockComplexityMetadata", value)
    fun setEncryptionStatus(value: EncryptionStatus) = set("encryptionStatus", value)
    fun setEncryptionStatusMetadata(value: FieldMetadata) = set("encryptionStatusMetadata", value)
    fun setGooglePlayProtectVerifyAppsState(value: GooglePlayProtectVerifyAppsState) = set("googlePlayProtectVerifyAppsState", value)
    fun setGooglePlayProtectVerifyAppsStateMetadata(value: FieldMetadata) = set("googlePlayProtectVerifyAppsStateMetadata", value)
  }

  enum class ScreenLockComplexity { COMPLEXITY_UNSPECIFIED, NONE, LOW, MEDIUM, HIGH }

  enum class EncryptionStatus { ENCRYPTION_STATUS_UNSPECIFIED, UNSUPPORTED, INACTIVE, ACTIVATING, ACTIVE, ACTIVE_DEFAULT_KEY, ACTIVE_PER_USER }

  enum class GooglePlayProtectVerifyAppsState { GOOGLE_PLAY_PROTECT_VERIFY_APPS_STATE_UNSPECIFIED, ENABLED, DISABLED, ENFORCED_BY_POLICY }

  companion object {
    @JvmStatic fun builder() = Builder()
  }
}

class ManagementProviderInfo private constructor(fields: Map<String, Any?>) : Message(fields) {
  class Builder : Message.Builder<ManagementProviderInfo>(::ManagementProviderInfo) {
    fun setBusinessName(value: String) = set("businessName", value)
  }

  companion object {
    @JvmStatic fun builder() = Builder()
  }
}
