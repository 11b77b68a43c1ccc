/*
 * Lets the user long-press a phase and drag it to change only its start, while its end stays where
 * it was. As in the move drag, distance adds up from a snapshot taken at drag start. Each move
 * sends a fractional preview, release commits whole minutes, and a cancel clears the drag flag
 * before dropping the preview.
 */
package com.lorriRix.ui

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

import com.lorriRix.data.SCREEN_TIME_PHASE_MINUTES
import com.lorriRix.model.ScreenTimePhase

internal suspend fun dragPhaseStartEdge(
    scope: PointerInputScope,
    phaseState: State<ScreenTimePhase>,
    onDragStateChanged: (Boolean) -> Unit,
    previousEndMinuteState: State<Int>,
    timelineHeightPx: Float,
    onPreviewPhaseResize: (String, Float, Float) -> Unit,
    onCommitPhaseResize: (String, Int, Int) -> Unit,
    onCancelPhaseResize: () -> Unit
) {
    // Captured at drag start. The end snapshot is sent unchanged as the end of every preview and
    // of the commit.
    var totalDy = 0f
    var startMin = 0
    var endMin = 0
    // Example: with start 600, end 660 and previous end 540, an offset of -90 is clamped to 540,
    // giving a phase from 540 to 660.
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
            val prevEnd = previousEndMinuteState.value.toFloat()
            val delta = schedulePreviewDeltaMinutes(totalDy, timelineHeightPx).toFloat()
            // The start stays after the previous phase and at least 5 minutes before the end.
            val newStart = (startMin + delta).coerceIn(prevEnd, (endMin - SCREEN_TIME_PHASE_MINUTES).toFloat())
            onPreviewPhaseResize(phase.id, newStart, endMin.toFloat())
        },
        onDragEnd = {
            val phase = phaseState.value
            val prevEnd = previousEndMinuteState.value
            val delta = scheduleDragDeltaMinutes(totalDy, timelineHeightPx)
            val newStart = (startMin + delta).coerceIn(prevEnd, endMin - SCREEN_TIME_PHASE_MINUTES)
            onCommitPhaseResize(phase.id, newStart, endMin)
            onDragStateChanged(false)
        },
        onDragCancel = {
            onDragStateChanged(false)
            onCancelPhaseResize()
        }
    )
}
