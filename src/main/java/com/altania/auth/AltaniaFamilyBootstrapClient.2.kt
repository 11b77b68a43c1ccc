package com.altania.auth

import com.lorriRix.model.AgeBand
import com.lorriRix.model.ChildDashboardLayout
import com.lorriRix.model.PersistentRewardResetPolicy
import com.lorriRix.model.QuietHours
import com.lorriRix.model.ScreenTimePhase
import com.lorriRix.model.SetupChildDraft
import com.lorriRix.model.SetupChildSettings
import com.lorriRix.model.ThemePalettePreset
import com.google.gson.Gson
import java.util.Locale

object AltaniaFamilyBootstrapClient {
  private val gson: Gson = Gson()

  private fun parseBootstrapChildren(
    children: List<BootstrapChild>?,
    fallbackId: String,
    fallbackName: String,
    fallbackDateOfBirthIso: String,
    fallbackAgeBand: AgeBand,
    defaultSelected: Boolean
  ): List<SetupChildDraft> {
    val result = mutableListOf<SetupChildDraft>()
    (children ?: emptyList()).forEach { row ->
      val draft = SetupChildDraft(
        id = row.id.orEmpty().trim(),
        name = row.name.orEmpty().trim(),
        dateOfBirthIso = row.dateOfBirthIso.orEmpty().trim(),
        ageBand = runCatching { AgeBand.valueOf(row.ageBand.orEmpty()) }.getOrDefault(fallbackAgeBand),
        selected = row.selected ?: defaultSelected,
        settings = parseBootstrapChildSettings(row.settings)
      )
      addOrMerge(result, draft)
    }
    // The fallback child is used only when no named row survived, and never when the fallback name
    // is blank.
    if (result.isEmpty() && fallbackName.isNotBlank()) {
      addOrMerge(
        result,
        SetupChildDraft(
          id = fallbackId.trim(),
          name = fallbackName.trim(),
          dateOfBirthIso = fallbackDateOfBirthIso.trim(),
          ageBand = fallbackAgeBand,
          selected = defaultSelected,
          settings = null
        )
      )
    }
    return result
  }

  // Same child when the ids match, or when the names match case-insensitively and the birth dates don't conflict.
  private fun sameChild(first: SetupChildDraft, second: SetupChildDraft): Boolean {
    val firstId = first.id.trim()
    val secondId = second.id.trim()
    // Two blank ids never count as a match; such rows can only merge by name.
    if (firstId.isNotBlank() && secondId.isNotBlank() && firstId == secondId) return true
    val firstName = first.name.trim().lowercase(Locale.US)
    val secondName = second.name.trim().lowercase(Locale.US)
    if (firstName.isBlank() || firstName != secondName) return false
    val firstDob = first.dateOfBirthIso.trim()
    val secondDob = second.dateOfBirthIso.trim()
    // A blank birth date on either side never conflicts, so "Ana" with no date merges into "ana"
    // born on any date.
    return firstDob.isBlank() || secondDob.isBlank() || firstDob == secondDob
  }

  private fun addOrMerge(children: MutableList<SetupChildDraft>, incoming: SetupChildDraft) {
    // Rows with a blank name are dropped even when they carry an id.
    if (incoming.name.isBlank()) return
    val cleanIncoming = incoming.copy(
      id = incoming.id.trim(),
      name = incoming.name.trim(),
      dateOfBirthIso = incoming.dateOfBirthIso.trim(),
    )
    val index = children.indexOfFirst { sameChild(it, cleanIncoming) }
    if (index < 0) {
      children += cleanIncoming
      return
    }
    val existing = children[index]
    // Fields other than id, selected and settings come from the newer row, so a later duplicate
    // overwrites the name, birth date and age band. The first non-blank id is kept, and selected
    // stays true once any duplicate had it.
    children[index] = cleanIncoming.copy(
      id = existing.id.trim().ifBlank { cleanIncoming.id.trim() },
      selected = existing.selected || cleanIncoming.selected,
      settings = mergeSetupChildSettings(existing.settings, cleanIncoming.settings),
    )
  }

  private fun parseBootstrapChildSettings(
    settings: BootstrapChildSettings?
  ): SetupChildSettings? {
    if (settings == null) return null
    val screenTimePhases = settings.screenTimePhases?.mapNotNull { row ->
      val startMinuteOfDay = row.startMinuteOfDay
        ?: row.startHour?.coerceIn(0, 23)?.times(60)
        ?: return@mapNotNull null
      // A phase needs a start and an end, in minutes or in hours, or it is dropped. For example,
      // startHour 25 is clamped to 23, giving minute 1380.
      val endMinuteOfDay = row.endMinuteOfDay
        ?: row.endHour?.coerceIn(1, 24)?.times(60)
        ?: return@mapNotNull null
      ScreenTimePhase(
        id = row.id.orEmpty().trim(),
        label = row.label.orEmpty().trim(),
        dayOfWeek = row.dayOfWeek ?: 0,
        startMinuteOfDay = startMinuteOfDay,
        endMinuteOfDay = endMinuteOfDay,
        startHour = row.startHour ?: startMinuteOfDay / 60,
        endHour = row.endHour ?: ((endMinuteOfDay + 59) / 60),
        rewardAllowanceSeconds = row.rewardAllowanceSeconds ?: 0L,
        enabled = row.enabled != false,
        rewardAppsEnabled = row.rewardAppsEnabled != false,
        screenTimeEndMessageEnabled = row.screenTimeEndMessageEnabled,
      )
    }
    val quietHours = settings.quietHours?.let { row ->
      QuietHours(
        enabled = row.enabled != false,
        startHour = row.startHour ?: 19,
        endHour = row.endHour ?: 7,
      )
    }
    // An empty phase list still counts as a value, but a payload with every field absent yields
    // null settings.
    val hasValue =
      settings.rewardVaultCapSeconds != null ||
        settings.dailyRewardTargetSeconds != null ||
        settings.chores != null ||
        settings.rewardColumnVisible != null ||
        settings.rewardCountdownEnabled != null ||
        settings.choreStopwatchEnabled != null ||
        settings.persistentRewardResetPolicy != null ||
        settings.dashboardLayout != null ||
        settings.dashboardPalette != null ||
        settings.youtubeKidsProLauncherEnabled != null ||
        settings.safeYoutubeChannels != null ||
        screenTimePhases != null ||
        quietHours != null ||
        settings.screenTimeEndMessage != null ||
        settings.appRules != null ||
        settings.parentSetupGuideCompleted != null
    return if (!hasValue) null else {
      SetupChildSettings(
        rewardVaultCapSeconds = settings.rewardVaultCapSeconds?.coerceAtLeast(0L),
        dailyRewardTargetSeconds = settings.dailyRewardTargetSeconds?.coerceAtLeast(0L),
        chores = settings.chores,
        rewardColumnVisible = settings.rewardColumnVisible,
        rewardCountdownEnabled = settings.rewardCountdownEnabled,
        choreStopwatchEnabled = settings.choreStopwatchEnabled,
        persistentRewardResetPolicy = settings.persistentRewardResetPolicy
          ?.trim()
          ?.takeIf { it.isNotBlank() }
          ?.let { raw -> PersistentRewardResetPolicy.entries.firstOrNull { it.name == raw } },
        dashboardLayout = settings.dashboardLayout
          ?.trim()
          ?.takeIf { it.isNotBlank() }
          ?.let { raw -> ChildDashboardLayout.entries.firstOrNull { it.name == raw } },
        dashboardPalette = settings.dashboardPalette
          ?.trim()
          ?.takeIf { it.isNotBlank() }
          ?.let { raw -> ThemePalettePreset.entries.firstOrNull { it.name == raw } },
        youtubeKidsProLauncherEnabled = settings.youtubeKidsProLauncherEnabled,
        safeYoutubeChannels = settings.safeYoutubeChannels,
        screenTimePhases = screenTimePhases,
        quietHours = quietHours,
        screenTimeEndMessage = settings.screenTimeEndMessage?.trim(),
        appRules = settings.appRules,
        parentSetupGuideCompleted = settings.parentSetupGuideCompleted,
      )
    }
  }

  private fun normalizeParentDeviceId(value: String): String {
    // For example, " Pixel 7 Pro! " becomes "pixel-7-pro". An input made only of symbols ends up
    // blank and fails the require below.
    val normalized = value
      .trim()
      .lowercase(Locale.US)
      .replace(Regex("[^a-z0-9_-]+"), "-")
      .trim('-')
      .take(120)
    require(normalized.isNotBlank()) {
      "Firebase Installations did not return a usable normalized parent device id."
    }
    return normalized
  }

  private fun parseManagedProvisioningQrResponse(responseText: String): ManagedProvisioningQrPayload {
    val stored = gson.fromJson(responseText, ManagedProvisioningQrResponse::class.java)
    return ManagedProvisioningQrPayload(
      stored.device?.let(::parseBootstrapDevice),
      stored.qrCode.orEmpty().trim(),
      stored.message.orEmpty().trim(),
      stored.managedProvisioningReady == true,
      stored.managedProvisioningMode.orEmpty().trim(),
    )
  }

}
