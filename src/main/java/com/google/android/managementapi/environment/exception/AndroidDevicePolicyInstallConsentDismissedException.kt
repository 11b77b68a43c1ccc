package com.google.android.managementapi.environment.exception

/**
 * Thrown when the Android Device Policy app install consent dialog is dismissed without consent.
 */
class AndroidDevicePolicyInstallConsentDismissedException
/**
 * The cause is optional and null by default; the message never changes.
 */
@JvmOverloads
constructor(
  cause: Throwable? = null,
) : EnvironmentNotPreparedException("Android Device Policy install consent dismissed.", cause)
