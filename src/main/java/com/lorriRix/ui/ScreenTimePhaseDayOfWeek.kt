/*
 * Function object that maps a screen-time phase to its dayOfWeek value.
 */
package com.lorriRix.ui

import com.lorriRix.model.ScreenTimePhase

internal object ScreenTimePhaseDayOfWeek : (ScreenTimePhase) -> Int {
    override fun invoke(phase: ScreenTimePhase): Int = phase.dayOfWeek
}
