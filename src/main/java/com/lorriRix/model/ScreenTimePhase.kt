/*
 * Holds one screen-time window as an immutable value: its day, start and end times, reward
 * allowance and on/off switches.
 */
package com.lorriRix.model

import java.util.UUID

/**
 * Each instance gets a fresh random UUID string as its id unless one is passed in, and the
 * allowance defaults to 30 × 60 = 1800 seconds.
 */
data class ScreenTimePhase(
  val id: String = UUID.randomUUID().toString(),
  val label: String = "Screen time",
  val dayOfWeek: Int = 0,
  val startMinuteOfDay: Int = -1,
  val endMinuteOfDay: Int = -1,
  val startHour: Int = 16,
  val endHour: Int = 19,
  val rewardAllowanceSeconds: Long = 30L * 60L,
  val enabled: Boolean = true,
  val rewardAppsEnabled: Boolean = true,
  val screenTimeEndMessageEnabled: Boolean? = null
)
