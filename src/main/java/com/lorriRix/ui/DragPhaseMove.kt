/*
 * Lets the user long-press a phase and drag it vertically to shift it in time without changing its
 * length. Drag distance adds up across events and becomes a minute offset from the start captured
 * when the drag began, so per-event rounding never builds up. Each move sends a fractional
 * preview, release commits whole minutes, and a cancel clears the drag flag and then drops the
 * preview.
 */
package com.lorriRix.ui

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

import com.lorriRix.data.MINUTES_PER_DAY
import com.lorriRix.model.ScreenTimePhase

internal suspend fun dragPhaseMove(
    scope: PointerInputScope,
    phaseState: State<ScreenTimePhase>,
    onDragStateChanged: (Boolean) -> Unit,
    previousEndMinuteState: State<Int>,
    nextStartMinuteState: State<Int>,
    timelineHeightPx: Float,
    onPreviewPhaseResize: (String, Float, Float) -> Unit,
    onCommitPhaseResize: (String, Int, Int) -> Unit,
    onCancelPhaseResize: () -> Unit
) {
    // Set in onDragStart so every offset applies to the phase as it was when the drag began, even
    // if phaseState changes during the drag.
    var totalDy = 0f
    var startMin = 0
    var endMin = 0
    // The upper bound takes coerceAtLeast(prevEnd) so coerceIn still gets a valid range when the
    // gap between the neighbours is shorter than the duration. Example: with start 600, end 660,
    // previous end 540 and next start 700, the start may range over 540..640. An offset of +90
    // lands at 640, so the phase ends at 700.
    scope.detectVerticalDragGesturesAfterHold(
        onDragStart = {
            val phase = phaseState.value
            totalDy = 0f
            startMin = phase.startMinuteOfDay
            endMin = phase.endMinuteOfDay
            onDragStateChanged(true)
        },
        onVerticalDrag = { change, dragAmount ->
            change.consume()
            totalDy += dragAmount
            val phase = phaseState.value
            val dur = endMin - startMin
            val prevEnd = previousEndMinuteState.value.toFloat()
            val nextStart = nextStartMinuteState.value.toFloat()
            val delta = schedulePreviewDeltaMinutes(totalDy, timelineHeightPx).toFloat()
            // Keep the whole phase between its neighbours; the end never passes midnight (1440 minutes).
            val newStart = (startMin + delta).coerceIn(prevEnd, (nextStart - dur).coerceAtLeast(prevEnd))
            onPreviewPhaseResize(phase.id, newStart, (newStart + dur.toFloat()).coerceAtMost(MINUTES_PER_DAY.toFloat()))
        },
        onDragEnd = {
            val phase = phaseState.value
            val dur = endMin - startMin
            val prevEnd = previousEndMinuteState.value
            val nextStart = nextStartMinuteState.value
            val delta = scheduleDragDeltaMinutes(totalDy, timelineHeightPx)
            val newStart = (startMin + delta).coerceIn(prevEnd, (nextStart - dur).coerceAtLeast(prevEnd))
            onCommitPhaseResize(phase.id, newStart, (newStart + dur).coerceAtMost(MINUTES_PER_DAY))
            onDragStateChanged(false)
        },
        onDragCancel = {
            onDragStateChanged(false)
            onCancelPhaseResize()
        }
    )
}
