/*
 * Lists the active child's recorded app sessions, grouped by local calendar day with the newest
 * day first. Each day gets a header row with that day's total time, followed by one row per
 * session. Sessions are sorted before grouping, so the day order and the session order within each
 * day both come from that single sort. When there is no active child, or the child has no
 * sessions, only a one-line message is shown.
 */
package com.lorriRix.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorriRix.AltaniaApplication
import com.lorriRix.model.FamilyGuardState
import com.lorriRix.model.toFriendlyDuration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * The selected child's app sessions by day, the latest day first, with each day's total and each session's
 * lane, time and reward change.
 */
@Composable
internal fun ParentUsageSection(
    application: AltaniaApplication,
    state: State<FamilyGuardState>,
) {
    // Text returns Unit, so `return Text(...)` shows the message and ends the composable in one
    // step.
    val child = state.value.activeChild ?: return Text("Add a child to see their app time.")
    val zone = ZoneId.systemDefault()
    // groupBy keeps keys in first-seen order and keeps each group in input order. Sorting newest
    // first beforehand therefore gives latest-day-first groups with newest-first sessions inside
    // each one. A session goes under the day it started in the device zone, even if it runs past
    // midnight.
    val days = child.usageSessions
        .sortedByDescending { it.startedAt }
        .groupBy { Instant.ofEpochMilli(it.startedAt).atZone(zone).toLocalDate() }
    // No separate check on usageSessions is needed, because an empty list groups to an empty map.
    if (days.isEmpty()) return Text("No app time recorded for ${child.name} yet.")
    val dayFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)
    val timeFormat = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
    LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        days.forEach { (day, sessions) ->
            item(key = day.toString()) {
                Text(
                    text = "${day.format(dayFormat)}: ${sessions.sumOf { it.durationSeconds }.toFriendlyDuration()}",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            sessions.forEach { session ->
                item {
                    // An earned reward takes precedence. If a session has both rewardDeltaSeconds
                    // and rewardSpentSeconds above zero, only the earned part is shown; when both
                    // are zero or below, nothing is appended.
                    val reward = when {
                        session.rewardDeltaSeconds > 0 -> ", earned ${session.rewardDeltaSeconds.toFriendlyDuration()}"
                        session.rewardSpentSeconds > 0 -> ", spent ${session.rewardSpentSeconds.toFriendlyDuration()} of reward time"
                        else -> ""
                    }
                    // A blank label falls back to the package name. The usage type's enum name is
                    // lowercased and underscores become spaces, so a name like A_B reads "a b".
                    Text(
                        "${Instant.ofEpochMilli(session.startedAt).atZone(zone).format(timeFormat)} " +
                            "${session.label.ifBlank { session.packageName }} (${session.usageType.name.lowercase().replace('_', ' ')}): " +
                            session.durationSeconds.toFriendlyDuration() + reward,
                    )
                }
            }
        }
    }
}
