/*
 * Splits a watched duration between the scheduled allowance and the persistent reward balance, and
 * zeroes that balance when the reset period changes. rewardResetMarker turns the current time into
 * a period key; callers store the returned marker and pass it back later so
 * applyPersistentRewardReset can tell whether a new period began.
 */
package com.lorriRix.data

import com.lorriRix.model.PersistentRewardResetPolicy
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.WeekFields
import java.util.Locale

/**
 * The scheduled allowance is used first and the rest falls to the persistent balance: 300 seconds
 * against 120 remaining gives 120 scheduled and 180 persistent.
 */
internal fun splitRewardConsumption(
    durationSeconds: Long,
    remainingScheduledAllowanceSeconds: Long?
): RewardConsumptionBreakdown {
    val effectiveDuration = durationSeconds.coerceAtLeast(0L)
    // A null or negative allowance counts as zero, so the whole duration is persistent.
    val scheduledRemaining = remainingScheduledAllowanceSeconds?.coerceAtLeast(0L) ?: 0L
    val scheduled = minOf(effectiveDuration, scheduledRemaining)
    val persistent = (effectiveDuration - scheduled).coerceAtLeast(0L)
    return RewardConsumptionBreakdown(
        scheduledRewardSeconds = scheduled,
        persistentRewardSeconds = persistent
    )
}

internal fun applyPersistentRewardReset(
    balanceSeconds: Long,
    previousMarker: String,
    policy: PersistentRewardResetPolicy,
    nowMillis: Long,
    zoneId: ZoneId = ZoneId.systemDefault()
): PersistentRewardResetState {
    // NEVER keeps the balance and stores an empty marker, because there is no period to compare.
    if (policy == PersistentRewardResetPolicy.NEVER) {
        return PersistentRewardResetState(
            balanceSeconds.coerceAtLeast(0L),
            ""
        )
    }

    val currentMarker = rewardResetMarker(
        policy = policy,
        nowMillis = nowMillis,
        zoneId = zoneId
    )
    // Any marker other than the current one, earlier or later, zeroes the balance.
    return when {
        // With no stored marker there is nothing to compare, so the balance is kept and the
        // current period is recorded.
        previousMarker.isBlank() -> PersistentRewardResetState(
            balanceSeconds.coerceAtLeast(0L),
            currentMarker
        )
        previousMarker == currentMarker -> PersistentRewardResetState(
            balanceSeconds.coerceAtLeast(0L),
            currentMarker
        )
        else -> PersistentRewardResetState(
            0L,
            currentMarker
        )
    }
}

internal fun rewardResetMarker(
    policy: PersistentRewardResetPolicy,
    nowMillis: Long,
    zoneId: ZoneId = ZoneId.systemDefault()
): String {
    val dateTime = Instant.ofEpochMilli(nowMillis).atZone(zoneId)
    return when (policy) {
        PersistentRewardResetPolicy.NEVER -> ""
        PersistentRewardResetPolicy.DAILY -> dateTime.toLocalDate().toString()
        PersistentRewardResetPolicy.WEEKLY -> {
            // Week start and numbering follow the default locale, so one instant can give
            // different markers under different locales.
            val weekFields = WeekFields.of(Locale.getDefault())
            "%04d-W%02d".format(
                Locale.US,
                dateTime.get(weekFields.weekBasedYear()),
                dateTime.get(weekFields.weekOfWeekBasedYear())
            )
        }
    }
}
