/*
 * Supplies the age-based defaults for a child's dashboard, restriction mode and screen-time
 * schedule. It also holds helpers that move settings between a ChildProfile and its setup draft,
 * and formatters that turn second counts into short labels. The age band picks the default
 * dashboard layout, and the layout together with the age band picks the default palette.
 * Screen-time phases are built per day from hour ranges clamped into a single day.
 * toSetupChildDraft and withSetupSettings carry the same set of settings in opposite directions,
 * so a setting added to one has to be added to the other.
 */
package com.lorriRix.model

import kotlin.math.roundToLong

const val DEFAULT_CHORE_ICON_KEY = "task"
const val DEFAULT_CHORE_INTERACTION_TIMEOUT_SECONDS = 60L
const val DEFAULT_REWARD_GRANT_INTERVAL_SECONDS = 600L
const val MANAGED_APP_TARGET_APP = "APP"
const val MANAGED_APP_TARGET_WEBSITE = "WEBSITE"
const val WEBSITE_PACKAGE_PREFIX = "web:"

/**
 * These three old names are kept as aliases only, and two of them resolve to the same watch-entry
 * type.
 */
@Deprecated("Use YouTubeKidsProCategory")
typealias SafeTubeCategory = YouTubeKidsProCategory

@Deprecated("Use YouTubeKidsProWatchEntry")
typealias SafeTubeWatchEntry = YouTubeKidsProWatchEntry

@Deprecated("Use YouTubeKidsProWatchEntry")
typealias YouTubeKidsProVideoHistory = YouTubeKidsProWatchEntry

/**
 * Palette choices offered for a layout; SKY, OCEAN and LILAC appear under both layouts.
 */
fun dashboardPalettesFor(layout: ChildDashboardLayout): List<ThemePalettePreset> =
    when (layout) {
        ChildDashboardLayout.SLEEK_DARK -> listOf(
            ThemePalettePreset.SKY,
            ThemePalettePreset.OCEAN,
            ThemePalettePreset.COBALT,
            ThemePalettePreset.DENIM,
            ThemePalettePreset.SAGE,
            ThemePalettePreset.SAND,
            ThemePalettePreset.LILAC
        )
        ChildDashboardLayout.PLAYFUL_COLORFUL -> listOf(
            ThemePalettePreset.BLOSSOM,
            ThemePalettePreset.ROSE,
            ThemePalettePreset.PEACH,
            ThemePalettePreset.SKY,
            ThemePalettePreset.OCEAN,
            ThemePalettePreset.LILAC
        )
    }

/**
 * PRESCHOOL, EARLY_YEARS and KIDS get the playful layout, which is the same split that
 * restrictionMode uses for PROTECTED.
 */
fun defaultDashboardLayoutFor(ageBand: AgeBand): ChildDashboardLayout =
    when (ageBand) {
        AgeBand.PRESCHOOL,
        AgeBand.EARLY_YEARS,
        AgeBand.KIDS -> ChildDashboardLayout.PLAYFUL_COLORFUL
        AgeBand.TWEEN,
        AgeBand.TEEN -> ChildDashboardLayout.SLEEK_DARK
    }

/**
 * The palette depends on both arguments, so a layout chosen apart from the age default still gets
 * a palette; for example, TEEN with SLEEK_DARK gives SAND, and TEEN with PLAYFUL_COLORFUL gives
 * SAGE.
 */
fun defaultDashboardPaletteFor(layout: ChildDashboardLayout, ageBand: AgeBand): ThemePalettePreset =
    when (layout) {
        ChildDashboardLayout.SLEEK_DARK -> when (ageBand) {
            AgeBand.PRESCHOOL -> ThemePalettePreset.SKY
            AgeBand.EARLY_YEARS -> ThemePalettePreset.OCEAN
            AgeBand.KIDS -> ThemePalettePreset.COBALT
            AgeBand.TWEEN -> ThemePalettePreset.DENIM
            AgeBand.TEEN -> ThemePalettePreset.SAND
        }
        ChildDashboardLayout.PLAYFUL_COLORFUL -> when (ageBand) {
            AgeBand.PRESCHOOL -> ThemePalettePreset.BLOSSOM
            AgeBand.EARLY_YEARS -> ThemePalettePreset.ROSE
            AgeBand.KIDS -> ThemePalettePreset.PEACH
            AgeBand.TWEEN -> ThemePalettePreset.LILAC
            AgeBand.TEEN -> ThemePalettePreset.SAGE
        }
    }

/**
 * True for exactly the bands that restrictionMode maps to PROTECTED, so changing one without the
 * other makes them disagree.
 */
val AgeBand.requiresProtectedMode: Boolean
    get() = this == AgeBand.PRESCHOOL || this == AgeBand.EARLY_YEARS || this == AgeBand.KIDS

val AgeBand.restrictionMode: RestrictionMode
    get() = when (this) {
        AgeBand.PRESCHOOL,
        AgeBand.EARLY_YEARS,
        AgeBand.KIDS -> RestrictionMode.PROTECTED
        AgeBand.TWEEN,
        AgeBand.TEEN -> RestrictionMode.NORMAL
    }

/**
 * Builds two phases for each day 1 through 7, so 14 in all. For example, KIDS gets Morning 7–10
 * and Evening 16–19 on every day, each with 30 minutes.
 */
fun defaultScreenTimePhasesFor(ageBand: AgeBand): List<ScreenTimePhase> =
    (1..7).flatMap { dayOfWeek ->
        when (ageBand) {
            AgeBand.PRESCHOOL -> listOf(
                defaultScreenTimePhase(dayOfWeek, "Morning", startHour = 8, endHour = 10, allowanceMinutes = 15),
                defaultScreenTimePhase(dayOfWeek, "Afternoon", startHour = 14, endHour = 16, allowanceMinutes = 15)
            )
            AgeBand.EARLY_YEARS -> listOf(
                defaultScreenTimePhase(dayOfWeek, "Morning", startHour = 7, endHour = 10, allowanceMinutes = 20),
                defaultScreenTimePhase(dayOfWeek, "Evening", startHour = 16, endHour = 19, allowanceMinutes = 20)
            )
            AgeBand.KIDS -> listOf(
                defaultScreenTimePhase(dayOfWeek, "Morning", startHour = 7, endHour = 10, allowanceMinutes = 30),
                defaultScreenTimePhase(dayOfWeek, "Evening", startHour = 16, endHour = 19, allowanceMinutes = 30)
            )
            AgeBand.TWEEN -> listOf(
                defaultScreenTimePhase(dayOfWeek, "Morning", startHour = 7, endHour = 10, allowanceMinutes = 45),
                defaultScreenTimePhase(dayOfWeek, "Evening", startHour = 16, endHour = 20, allowanceMinutes = 45)
            )
            AgeBand.TEEN -> listOf(
                defaultScreenTimePhase(dayOfWeek, "Morning", startHour = 7, endHour = 10, allowanceMinutes = 60),
                defaultScreenTimePhase(dayOfWeek, "Evening", startHour = 17, endHour = 21, allowanceMinutes = 60)
            )
        }
    }

/**
 * Equals the per-phase allowanceMinutes that defaultScreenTimePhasesFor uses for the same band.
 */
fun defaultScreenTimeAllowanceMinutesFor(ageBand: AgeBand): Int =
    when (ageBand) {
        AgeBand.PRESCHOOL -> 15
        AgeBand.EARLY_YEARS -> 20
        AgeBand.KIDS -> 30
        AgeBand.TWEEN -> 45
        AgeBand.TEEN -> 60
    }

/**
 * Builds one enabled phase with every value forced into a valid range, so a bad argument yields a
 * narrowed phase instead of an invalid one.
 */
private fun defaultScreenTimePhase(
    dayOfWeek: Int,
    label: String,
    startHour: Int,
    endHour: Int,
    allowanceMinutes: Int
): ScreenTimePhase {
    // Start is capped at 23 so there is always at least one hour left before the end of the day.
    val safeStartHour = startHour.coerceIn(0, 23)
    // End is kept at least one hour after start and never past 24; for example, start 23 with end
    // 10 gives end 24, which is minute 1440.
    val safeEndHour = endHour.coerceIn(safeStartHour + 1, 24)
    // Minute-of-day fields are the hours times 60, so 16..19 becomes 960..1140, and the allowance
    // is stored in seconds, so 30 minutes becomes 1800 and negative minutes become 0.
    return ScreenTimePhase(
        label = label,
        dayOfWeek = dayOfWeek.coerceIn(1, 7),
        startMinuteOfDay = safeStartHour * 60,
        endMinuteOfDay = safeEndHour * 60,
        startHour = safeStartHour,
        endHour = safeEndHour,
        rewardAllowanceSeconds = allowanceMinutes.coerceAtLeast(0) * 60L,
        enabled = true
    )
}

/**
 * Device admin being off is always a gap. Without device owner, the gap also appears unless usage
 * access, accessibility, overlay and the battery-optimization exemption are all in place.
 */
val ProtectionState.hasCriticalChildProtectionGap: Boolean
    get() {
        // Only consulted when device owner is off, since with device owner just deviceAdminEnabled
        // decides.
        val overlayStackReady = usageAccessEnabled && accessibilityEnabled && overlayEnabled && batteryOptimizationIgnored
        return if (deviceOwnerEnabled) {
            !deviceAdminEnabled
        } else {
            !overlayStackReady || !deviceAdminEnabled
        }
    }

/**
 * The draft's settings use the names without the Override suffix for the countdown and stopwatch
 * flags, and the end message is trimmed on the way into the draft.
 */
fun ChildProfile.toSetupChildDraft(selected: Boolean = true) =
    SetupChildDraft(
        id = id,
        name = name,
        dateOfBirthIso = dateOfBirthIso,
        ageBand = ageBand,
        selected = selected,
        settings = SetupChildSettings(
            rewardVaultCapSeconds = rewardVaultCapSeconds,
            dailyRewardTargetSeconds = dailyRewardTargetSeconds,
            chores = chores,
            rewardColumnVisible = rewardColumnVisible,
            rewardCountdownEnabled = rewardCountdownEnabledOverride,
            choreStopwatchEnabled = choreStopwatchEnabledOverride,
            persistentRewardResetPolicy = persistentRewardResetPolicy,
            dashboardLayout = dashboardLayout,
            dashboardPalette = dashboardPalette,
            youtubeKidsProLauncherEnabled = youtubeKidsProLauncherEnabled,
            safeYoutubeChannels = safeYoutubeChannels,
            screenTimePhases = screenTimePhases,
            quietHours = quietHours,
            screenTimeEndMessage = screenTimeEndMessage.trim(),
            appRules = appRules,
            parentSetupGuideCompleted = parentSetupGuideCompleted
        )
    )

/**
 * The other way from toSetupChildDraft: the child with the settings that a setup draft carries; a null
 * setting keeps the child's own.
 */
fun ChildProfile.withSetupSettings(settings: SetupChildSettings?): ChildProfile =
    if (settings == null) {
        this
    } else {
        // Each null setting keeps the profile's value, so a partial settings object overwrites
        // only what it sets; the end message is copied as given, without trimming.
        copy(
            rewardVaultCapSeconds = settings.rewardVaultCapSeconds ?: rewardVaultCapSeconds,
            dailyRewardTargetSeconds = settings.dailyRewardTargetSeconds ?: dailyRewardTargetSeconds,
            chores = settings.chores ?: chores,
            rewardColumnVisible = settings.rewardColumnVisible ?: rewardColumnVisible,
            rewardCountdownEnabledOverride = settings.rewardCountdownEnabled ?: rewardCountdownEnabledOverride,
            choreStopwatchEnabledOverride = settings.choreStopwatchEnabled ?: choreStopwatchEnabledOverride,
            persistentRewardResetPolicy = settings.persistentRewardResetPolicy ?: persistentRewardResetPolicy,
            dashboardLayout = settings.dashboardLayout ?: dashboardLayout,
            dashboardPalette = settings.dashboardPalette ?: dashboardPalette,
            youtubeKidsProLauncherEnabled = settings.youtubeKidsProLauncherEnabled ?: youtubeKidsProLauncherEnabled,
            safeYoutubeChannels = settings.safeYoutubeChannels ?: safeYoutubeChannels,
            screenTimePhases = settings.screenTimePhases ?: screenTimePhases,
            quietHours = settings.quietHours ?: quietHours,
            screenTimeEndMessage = settings.screenTimeEndMessage ?: screenTimeEndMessage,
            appRules = settings.appRules ?: appRules,
            parentSetupGuideCompleted = settings.parentSetupGuideCompleted ?: parentSetupGuideCompleted,
        )
    }

/**
 * Prefers the trimmed familyId unless it is blank or the literal "current"; otherwise uses the
 * trimmed household name. For example, familyId "" and household " Home " gives "Home", familyId
 * "current" with a blank household gives "current", and both blank give "default".
 */
fun resolveFamilyScopedKey(familyId: String, householdName: String): String {
    val normalizedFamily = familyId.trim()
    if (normalizedFamily.isNotBlank() && normalizedFamily != "current") {
        return normalizedFamily
    }
    return householdName.trim().ifBlank { normalizedFamily }.ifBlank { "default" }
}

/**
 * Rounds seconds to the nearest minute before splitting into hours and minutes; 5430 s is 90.5
 * min, which rounds to 91 and gives "1h 31m", while 3600 gives "1h" and 29 gives "0m".
 */
fun Long.toFriendlyDuration(): String {
    val totalMinutes = (this / 60.0).roundToLong()
    val hours = totalMinutes / 60
    val minutes = totalMinutes % 60
    return when {
        hours > 0 && minutes > 0 -> "${hours}h ${minutes}m"
        hours > 0 -> "${hours}h"
        else -> "${minutes}m"
    }
}

/**
 * Negative input counts as zero; 90 gives "1m 30s", 60 gives "1m" and 0 gives "0s".
 */
fun Long.toInteractionTimeoutLabel(): String {
    val safeSeconds = coerceAtLeast(0L)
    val minutes = safeSeconds / 60
    val seconds = safeSeconds % 60
    return when {
        minutes > 0 && seconds > 0 -> "${minutes}m ${seconds}s"
        minutes > 0 -> "${minutes}m"
        else -> "${seconds}s"
    }
}

/**
 * Once there is at least an hour, all three parts are shown even when zero, so 3600 gives "1h 0m
 * 0s" while 125 gives "2m 5s".
 */
fun Long.toLiveTimerLabel(): String {
    val safeSeconds = coerceAtLeast(0L)
    val hours = safeSeconds / 3600
    val minutes = (safeSeconds % 3600) / 60
    val seconds = safeSeconds % 60
    return when {
        hours > 0 -> "${hours}h ${minutes}m ${seconds}s"
        minutes > 0 -> "${minutes}m ${seconds}s"
        else -> "${seconds}s"
    }
}
