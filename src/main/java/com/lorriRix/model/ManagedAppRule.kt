/*
 * Describes one rule for an app or a website, with its category, reward and timeout settings. The
 * derived getters decide whether the rule targets a website and which key identifies it.
 */
package com.lorriRix.model

data class ManagedAppRule(
    val packageName: String = "",
    val label: String = "",
    val iconBase64: String = "",
    val category: AppAccessCategory = AppAccessCategory.BLOCKED,
    val choreRewardMultiplier: Float = 1f,
    val rewardGrantIntervalSeconds: Long = 10L * 60L,
    val interactionWatcherEnabled: Boolean = false,
    val interactionTimeoutSeconds: Long = DEFAULT_CHORE_INTERACTION_TIMEOUT_SECONDS,
    val rewardDailyLimitSeconds: Long? = null,
    val isSystemApp: Boolean = false,
    val notes: String = "",
    val targetType: String = "APP",
    val websiteUrl: String = "",
    val websiteDomain: String = "",
) {
    val normalizedTargetType: String
        get() = targetType.trim().uppercase()

    /**
     * Any one of three signals is enough, so a rule with targetType APP but a non-blank
     * websiteDomain still counts as a website.
     */
    val isWebsite: Boolean
        get() = normalizedTargetType == "WEBSITE" ||
            packageName.trim().startsWith("web:", ignoreCase = true) ||
            websiteDomain.trim().isNotBlank()

    val websitePackageKey: String
        get() = if (isWebsite) {
            // For a blank packageName and domain " Example.com " this yields "web:example.com";
            // app rules return packageName untrimmed.
            packageName.trim().ifBlank { "web:${websiteDomain.trim().lowercase()}" }
        } else {
            packageName
        }
}
