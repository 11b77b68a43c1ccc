// Stand-in for the Android Management API SDK's wire form of the device that Android Device Policy
// reports (the SDK is not served): the fields that DeviceClientImpl reads. A message field that is
// not set reads as its default, and its has-method says so; so does each field's metadata.
package com.google.android.gms.internal.amapi

enum class ApplicationSourceProto { APPLICATION_SOURCE_UNSPECIFIED, SYSTEM_APP_FACTORY_VERSION, SYSTEM_APP_UPDATED_VERSION, INSTALLED_FROM_PLAY_STORE, UNRECOGNIZED }
enum class OwnershipProto { OWNERSHIP_UNSPECIFIED, COMPANY_OWNED, PERSONALLY_OWNED, UNRECOGNIZED }
enum class ManagementModeProto { MANAGEMENT_MODE_UNSPECIFIED, DEVICE_OWNER, PROFILE_OWNER, UNMANAGED, UNRECOGNIZED }
enum class WorkProfileStateProto { WORK_PROFILE_STATE_UNSPECIFIED, WORK_PROFILE_PRESENT, WORK_PROFILE_NOT_PRESENT, UNRECOGNIZED }
enum class UpdateStatusProto { UPDATE_STATUS_UNKNOWN, UP_TO_DATE, UNKNOWN_UPDATE_AVAILABLE, SECURITY_UPDATE_AVAILABLE, OS_UPDATE_AVAILABLE, UNRECOGNIZED }
enum class NetworkTransportProto { NETWORK_TRANSPORT_UNSPECIFIED, WIFI, CELLULAR, USB, BLUETOOTH, ETHERNET, LOWPAN, THREAD, WIFI_AWARE, VPN, UNRECOGNIZED }
enum class WifiSecurityLevelProto { WIFI_SECURITY_UNSPECIFIED, OPEN, PERSONAL, ENTERPRISE_EAP, ENTERPRISE_192, UNRECOGNIZED }
enum class PrivateDnsStateProto { PRIVATE_DNS_STATE_UNSPECIFIED, ACTIVE, INACTIVE, UNRECOGNIZED }
enum class ScreenLockComplexityProto { COMPLEXITY_UNSPECIFIED, NONE, LOW, MEDIUM, HIGH, UNRECOGNIZED }
enum class EncryptionStatusProto { ENCRYPTION_STATUS_UNSPECIFIED, UNSUPPORTED, INACTIVE, ACTIVATING, ACTIVE, ACTIVE_DEFAULT_KEY, ACTIVE_PER_USER, UNRECOGNIZED }
enum class GooglePlayProtectVerifyAppsStateProto { GOOGLE_PLAY_PROTECT_VERIFY_APPS_STATE_UNSPECIFIED, ENABLED, DISABLED, ENFORCED_BY_POLICY, UNRECOGNIZED }

/** Why a field could not be read, as sent. */
data class FieldMetadataProto(val reason: String = "")

/** A security patch as sent. */
data class SecurityPatchInfoProto(val patchLevel: String = "")

/**
 * Unlike a generated protobuf message, this plain class has no builder, no parsing or
 * serialisation and no field-by-field equals. Like one, an unset field or nested message reads as
 * its default value. Its has-methods report true only for keys present in the constructor's maps.
 */
class DeviceProto(
  val applicationReportsList: List<ApplicationReportProto> = emptyList(),
  val ownership: OwnershipProto = OwnershipProto.OWNERSHIP_UNSPECIFIED,
  val managementMode: ManagementModeProto = ManagementModeProto.MANAGEMENT_MODE_UNSPECIFIED,
  val managementAppPackageName: String = "",
  val workProfileState: WorkProfileStateProto = WorkProfileStateProto.WORK_PROFILE_STATE_UNSPECIFIED,
  val deviceId: String = "",
  private val messages: Map<String, Any> = emptyMap(),
  private val metadata: Map<String, FieldMetadataProto> = emptyMap(),
) {
  val applicationReportsMetadata: FieldMetadataProto get() = metadata["applicationReports"] ?: FieldMetadataProto()
  fun hasApplicationReportsMetadata() = "applicationReports" in metadata
  val ownershipMetadata: FieldMetadataProto get() = metadata["ownership"] ?: FieldMetadataProto()
  fun hasOwnershipMetadata() = "ownership" in metadata
  val managementModeMetadata: FieldMetadataProto get() = metadata["managementMode"] ?: FieldMetadataProto()
  fun hasManagementModeMetadata() = "managementMode" in metadata
  val managementAppPackageNameMetadata: FieldMetadataProto get() = metadata["managementAppPackageName"] ?: FieldMetadataProto()
  fun hasManagementAppPackageNameMetadata() = "managementAppPackageName" in metadata
  val workProfileStateMetadata: FieldMetadataProto get() = metadata["workProfileState"] ?: FieldMetadataProto()
  fun hasWorkProfileStateMetadata() = "workProfileState" in metadata
  val deviceIdMetadata: FieldMetadataProto get() = metadata["deviceId"] ?: FieldMetadataProto()
  fun hasDeviceIdMetadata() = "deviceId" in metadata
  val softwareInfo: SoftwareInfoProto get() = messages["softwareInfo"] as SoftwareInfoProto? ?: SoftwareInfoProto()
  fun hasSoftwareInfo() = "softwareInfo" in messages
  val softwareInfoMetadata: FieldMetadataProto get() = metadata["softwareInfo"] ?: FieldMetadataProto()
  fun hasSoftwareInfoMetadata() = "softwareInfo" in metadata
  val hardwareInfo: HardwareInfoProto get() = messages["hardwareInfo"] as HardwareInfoProto? ?: HardwareInfoProto()
  fun hasHardwareInfo() = "hardwareInfo" in messages
  val hardwareInfoMetadata: FieldMetadataProto get() = metadata["hardwareInfo"] ?: FieldMetadataProto()
  fun hasHardwareInfoMetadata() = "hardwareInfo" in metadata
  val networkInfo: NetworkInfoProto get() = messages["networkInfo"] as NetworkInfoProto? ?: NetworkInfoProto()
  fun hasNetworkInfo() = "networkInfo" in messages
  val networkInfoMetadata: FieldMetadataProto get() = metadata["networkInfo"] ?: FieldMetadataProto()
  fun hasNetworkInfoMetadata() = "networkInfo" in metadata
  val deviceSettings: DeviceSettingsProto get() = messages["deviceSettings"] as DeviceSettingsProto? ?: DeviceSettingsProto()
  fun hasDeviceSettings() = "deviceSettings" in messages
  val deviceSettingsMetadata: FieldMetadataProto get() = metadata["deviceSettings"] ?: FieldMetadataProto()
  fun hasDeviceSettingsMetadata() = "deviceSettings" in metadata
  val managementProviderInfo: ManagementProviderInfoProto get() = messages["managementProviderInfo"] as ManagementProviderInfoProto? ?: ManagementProviderInfoProto()
  fun hasManagementProviderInfo() = "managementProviderInfo" in messages
  val managementProviderInfoMetadata: FieldMetadataProto get() = metadata["managementProviderInfo"] ?: FieldMetadataProto()
  fun hasManagementProviderInfoMetadata() = "managementProviderInfo" in metadata
}

class ApplicationReportProto(
  val packageName: String = "",
  val versionName: String = "",
  val longVersionCode: Long = 0L,
  val signingKeyCertSha256FingerprintsList: List<String> = emptyList(),
  val lastUpdateTime: Timestamp = Timestamp(0, 0),
  val installerPackageName: String = "",
  val applicationSource: ApplicationSourceProto = ApplicationSourceProto.APPLICATION_SOURCE_UNSPECIFIED,
  private val metadata: Map<String, FieldMetadataProto> = emptyMap(),
) {
  val packageNameMetadata: FieldMetadataProto get() = metadata["packageName"] ?: FieldMetadataProto()
  fun hasPackageNameMetadata() = "packageName" in metadata
  val versionNameMetadata: FieldMetadataProto get() = metadata["versionName"] ?: FieldMetadataProto()
  fun hasVersionNameMetadata() = "versionName" in metadata
  val longVersionCodeMetadata: FieldMetadataProto get() = metadata["longVersionCode"] ?: FieldMetadataProto()
  fun hasLongVersionCodeMetadata() = "longVersionCode" in metadata
  val signingKeyCertSha256FingerprintsMetadata: FieldMetadataProto get() = metadata["signingKeyCertSha256Fingerprints"] ?: FieldMetadataProto()
  fun hasSigningKeyCertSha256FingerprintsMetadata() = "signingKeyCertSha256Fingerprints" in metadata
  val lastUpdateTimeMetadata: FieldMetadataProto get() = metadata["lastUpdateTime"] ?: FieldMetadataProto()
  fun hasLastUpdateTimeMetadata() = "lastUpdateTime" in metadata
  val installerPackageNameMetadata: FieldMetadataProto get() = metadata["installerPackageName"] ?: FieldMetadataProto()
  fun hasInstallerPackageNameMetadata() = "installerPackageName" in metadata
  val applicationSourceMetadata: FieldMetadataProto get() = metadata["applicationSource"] ?: FieldMetadataProto()
  fun hasApplicationSourceMetadata() = "applicationSource" in metadata
}

class SoftwareInfoProto(
  val androidVersion: String = "",
  val androidDevicePolicyVersionCode: Long = 0L,
  val androidDevicePolicyVersionName: String = "",
  val androidSdkVersion: Int = 0,
  val webviewPackage: String = "",
  val publishedSecurityPatchInfosList: List<SecurityPatchInfoProto> = emptyList(),
  val deviceSecurityPatchInfosList: List<SecurityPatchInfoProto> = emptyList(),
  private val messages: Map<String, Any> = emptyMap(),
  private val metadata: Map<String, FieldMetadataProto> = emptyMap(),
) {
  val androidVersionMetadata: FieldMetadataProto get() = metadata["androidVersion"] ?: FieldMetadataProto()
  fun hasAndroidVersionMetadata() = "androidVersion" in metadata
  val androidDevicePolicyVersionCodeMetadata: FieldMetadataProto get() = metadata["androidDevicePolicyVersionCode"] ?: FieldMetadataProto()
  fun hasAndroidDevicePolicyVersionCodeMetadata() = "androidDevicePolicyVersionCode" in metadata
  val androidDevicePolicyVersionNameMetadata: FieldMetadataProto get() = metadata["androidDevicePolicyVersionName"] ?: FieldMetadataProto()
  fun hasAndroidDevicePolicyVersionNameMetadata() = "androidDevicePolicyVersionName" in metadata
  val androidSdkVersionMetadata: FieldMetadataProto get() = metadata["androidSdkVersion"] ?: FieldMetadataProto()
  fun hasAndroidSdkVersionMetadata() = "androidSdkVersion" in metadata
  val webviewPackageMetadata: FieldMetadataProto get() = metadata["webviewPackage"] ?: FieldMetadataProto()
  fun hasWebviewPackageMetadata() = "webviewPackage" in metadata
  val publishedSecurityPatchInfosMetadata: FieldMetadataProto get() = metadata["publishedSecurityPatchInfos"] ?: FieldMetadataProto()
  fun hasPublishedSecurityPatchInfosMetadata() = "publishedSecurityPatchInfos" in metadata
  val deviceSecurityPatchInfosMetadata: FieldMetadataProto get() = metadata["deviceSecurityPatchInfos"] ?: FieldMetadataProto()
  fun hasDeviceSecurityPatchInfosMetadata() = "deviceSecurityPatchInfos" in metadata
  val systemUpdateInfo: SystemUpdateInfoProto get() = messages["systemUpdateInfo"] as SystemUpdateInfoProto? ?: SystemUpdateInfoProto()
  fun hasSystemUpdateInfo() = "systemUpdateInfo" in messages
  val systemUpdateInfoMetadata: FieldMetadataProto get() = metadata["systemUpdateInfo"] ?: FieldMetadataProto()
  fun hasSystemUpdateInfoMetadata() = "systemUpdateInfo" in metadata
}

class SystemUpdateInfoProto(
  val updateStatus: UpdateStatusProto = UpdateStatusProto.UPDATE_STATUS_UNKNOWN,
  val updateReceivedTime: Timestamp = Timestamp(0, 0),
  private val metadata: Map<String, FieldMetadataProto> = emptyMap(),
) {
  val updateStatusMetadata: FieldMetadataProto get() = metadata["updateStatus"] ?: FieldMetadataProto()
  fun hasUpdateStatusMetadata() = "updateStatus" in metadata
  val updateReceivedTimeMetadata: FieldMetadataProto get() = metadata["updateReceivedTime"] ?: FieldMetadataProto()
  fun hasUpdateReceivedTimeMetadata() = "updateReceivedTime" in metadata
}

class HardwareInfoProto(
  val brand: String = "",
  val hardware: String = "",
  val manufacturer: String = "",
  val model: String = "",
  val device: String = "",
  val product: String = "",
  val serial: String = "",
  private val metadata: Map<String, FieldMetadataProto> = emptyMap(),
) {
  val brandMetadata: FieldMetadataProto get() = metadata["brand"] ?: FieldMetadataProto()
  fun hasBrandMetadata() = "brand" in metadata
  val hardwareMetadata: FieldMetadataProto get() = metadata["hardware"] ?: FieldMetadataProto()
  fun hasHardwareMetadata() = "hardware" in metadata
  val manufacturerMetadata: FieldMetadataProto get() = metadata["manufacturer"] ?: FieldMetadataProto()
  fun hasManufacturerMetadata() = "manufacturer" in metadata
  val modelMetadata: FieldMetadataProto get() = metadata["model"] ?: FieldMetadataProto()
  fun hasModelMetadata() = "model" in metadata
  val deviceMetadata: FieldMetadataProto get() = metadata["device"] ?: FieldMetadataProto()
  fun hasDeviceMetadata() = "device" in metadata
  val productMetadata: FieldMetadataProto get() = metadata["product"] ?: FieldMetadataProto()
  fun hasProductMetadata() = "product" in metadata
  val serialMetadata: FieldMetadataProto get() = metadata["serial"] ?: FieldMetadataProto()
  fun hasSerialMetadata() = "serial" in metadata
}

class NetworkInfoProto(
  val networkParamsList: List<NetworkParamsProto> = emptyList(),
  private val metadata: Map<String, FieldMetadataProto> = emptyMap(),
) {
  val networkParamsMetadata: FieldMetadataProto get() = metadata["networkParams"] ?: FieldMetadataProto()
  fun hasNetworkParamsMetadata() = "networkParams" in metadata
}

class NetworkParamsProto(
  val networkTransportList: List<NetworkTransportProto> = emptyList(),
  val wifiSecurityLevel: WifiSecurityLevelProto = WifiSecurityLevelProto.WIFI_SECURITY_UNSPECIFIED,
  val privateDnsState: PrivateDnsStateProto = PrivateDnsStateProto.PRIVATE_DNS_STATE_UNSPECIFIED,
  private val metadata: Map<String, FieldMetadataProto> = emptyMap(),
) {
  val networkTransportMetadata: FieldMetadataProto get() = metadata["networkTransport"] ?: FieldMetadataProto()
  fun hasNetworkTransportMetadata() = "networkTransport" in metadata
  val wifiSecurityLevelMetadata: FieldMetadataProto get() = metadata["wifiSecurityLevel"] ?: FieldMetadataProto()
  fun hasWifiSecurityLevelMetadata() = "wifiSecurityLevel" in metadata
  val privateDnsStateMetadata: FieldMetadataProto get() = metadata["privateDnsState"] ?: FieldMetadataProto()
  fun hasPrivateDnsStateMetadata() = "privateDnsState" in metadata
}

class DeviceSettingsProto(
  val screenLockComplexity: ScreenLockComplexityProto = ScreenLockComplexityProto.COMPLEXITY_UNSPECIFIED,
  val encryptionStatus: EncryptionStatusProto = EncryptionStatusProto.ENCRYPTION_STATUS_UNSPECIFIED,
  val googlePlayProtectVerifyAppsState: GooglePlayProtectVerifyAppsStateProto = GooglePlayProtectVerifyAppsStateProto.GOOGLE_PLAY_PROTECT_VERIFY_APPS_STATE_UNSPECIFIED,
  private val metadata: Map<String, FieldMetadataProto> = emptyMap(),
) {
  val screenLockComplexityMetadata: FieldMetadataProto get() = metadata["screenLockComplexity"] ?: FieldMetadataProto()
  fun hasScreenLockComplexityMetadata() = "screenLockComplexity" in metadata
  val encryptionStatusMetadata: FieldMetadataProto get() = metadata["encryptionStatus"] ?: FieldMetadataProto()
  fun hasEncryptionStatusMetadata() = "encryptionStatus" in metadata
  val googlePlayProtectVerifyAppsStateMetadata: FieldMetadataProto get() = metadata["googlePlayProtectVerifyAppsState"] ?: FieldMetadataProto()
  fun hasGooglePlayProtectVerifyAppsStateMetadata() = "googlePlayProtectVerifyAppsState" in metadata
}

class ManagementProviderInfoProto(
  val businessName: String = "",
)
