/*
 * Sorts package names into two fixed sets: core platform packages, and the settings-guard packages
 * that a child tablet also restricts. Each check trims and lowercases the name first, so "
 * Com.Android.Settings " matches.
 */
package com.lorriRix.platform

import java.util.Locale

/**
 * Android's own plumbing: never tracked, listed, blocked or removed.
 */
private val HIDDEN_CORE_INFRASTRUCTURE_PACKAGES = setOf(
    "android",
    "com.android.systemui",
    "com.android.phone",
    "com.android.permissioncontroller",
    "com.google.android.permissioncontroller",
    "com.android.inputmethod.latin",
    "com.google.android.inputmethod.latin",
    "com.google.android.gms",
    "com.google.android.gsf",
    "com.android.launcher3",
    "com.google.android.apps.nexuslauncher",
)

/**
 * Apps that open the way around the child lock-down: they are guarded by the parent PIN.
 */
private val SETTINGS_GUARD_PACKAGES = setOf(
    "com.android.settings",
    "com.android.vending",
    "com.android.packageinstaller",
    "com.google.android.packageinstaller",
)

/**
 * Locale.ROOT keeps the lowercasing the same whatever the device language. Under a Turkish locale,
 * for instance, "I" would lower to a dotless i.
 */
private fun normalizedPackage(packageName: String): String = packageName.trim().lowercase(Locale.ROOT)

fun isHiddenCoreInfrastructurePackage(packageName: String): Boolean =
    normalizedPackage(packageName) in HIDDEN_CORE_INFRASTRUCTURE_PACKAGES

fun isSettingsGuardPackage(packageName: String): Boolean = normalizedPackage(packageName) in SETTINGS_GUARD_PACKAGES

/**
 * The packages a protected child tablet suspends: the settings-guard packages.
 */
fun childRestrictedPackageNames(): Collection<String> = SETTINGS_GUARD_PACKAGES

/**
 * Tests the same set as isSettingsGuardPackage, reached through childRestrictedPackageNames.
 */
fun isChildRestrictedPackage(packageName: String): Boolean =
    normalizedPackage(packageName) in childRestrictedPackageNames()
