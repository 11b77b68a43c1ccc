/*
 * Runs as a pointer-input handler for a schedule phase's bottom edge. After a hold, the vertical
 * drag is summed and turned into minutes, previewed on each move and committed once at the end.
 * onDragStateChanged brackets the gesture: true at start, and false after the commit or before the
 * cancel callback. The preview and the commit use separate pixel-to-minute conversions of the same
 * total offset.
 */
package com.lorriRix.ui

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

import com.lorriRix.data.SCREEN_TIME_PHASE_MINUTES
import com.lorriRix.model.ScreenTimePhase

/**
 * Resizes a phase by dragging its bottom edge. The start minute stays fixed and only the end
 * minute moves.
 */
internal class DragPhaseEndEdge(
    private val phaseState: State<ScreenTimePhase>,
    private val onDragStateChanged: (Boolean) -> Unit,
    private val nextStartMinuteState: State<Int>,
    private val timelineHeightPx: Float,
    private val onPreviewPhaseResize: (String, Float, Float) -> Unit,
    private val onCommitPhaseResize: (String, Int, Int) -> Unit,
    private val onCancelPhaseResize: () -> Unit
) : suspend (PointerInputScope) -> Unit {
    /**
     * Worked case: a phase from 480 to 540, with the next phase at 600. A drag worth +90 minutes
     * gives 630, clamped to 600. A drag worth −70 gives 470, clamped up to 480 +
     * SCREEN_TIME_PHASE_MINUTES. coerceIn throws when that floor exceeds the next start, so the
     * next phase must begin at least that long after this phase's start.
     */
    override suspend fun invoke(scope: PointerInputScope) {
        // The offset is summed from drag start, so each update is measured against the original
        // end and not against the previous event.
        var totalDy = 0f
        // Start and end are captured once at drag start. State updates during the drag therefore
        // don't shift the base.
        var dragStartEnd = 0
        var dragStartStart = 0
        // The end stays at least 5 minutes after the start and no later than the next phase's
        // start. The preview gets fractional minutes and the commit gets whole minutes. A cancel
        // commits nothing.
        scope.detectVerticalDragGesturesAfterHold(
                onDragStart = {
                    val phase = phaseState.value
                    totalDy = 0f
                    dragStartStart = phase.startMinuteOfDay
                    dragStartEnd = phase.endMinuteOfDay
                    onDragStateChanged(true)
                },
                onVerticalDrag = { change, dy ->
                    change.consume()
                    totalDy += dy
                    val phase = phaseState.value
                    val nextStartLimit = nextStartMinuteState.value.toFloat()
                    val rawDelta = schedulePreviewDeltaMinutes(totalDy, timelineHeightPx)
                    val newEnd = (dragStartEnd + rawDelta).coerceIn(dragStartStart + SCREEN_TIME_PHASE_MINUTES.toFloat(), nextStartLimit)
                    onPreviewPhaseResize(phase.id, dragStartStart.toFloat(), newEnd)
                },
                onDragEnd = {
                    val phase = phaseState.value
                    val nextStartLimit = nextStartMinuteState.value
                    val rawDelta = scheduleDragDeltaMinutes(totalDy, timelineHeightPx)
                    val newEnd = (dragStartEnd + rawDelta).coerceIn(dragStartStart + SCREEN_TIME_PHASE_MINUTES, nextStartLimit)
                    onCommitPhaseResize(phase.id, dragStartStart, newEnd)
                    onDragStateChanged(false)
                },
                onDragCancel = {
                    onDragStateChanged(false)
                    onCancelPhaseResize()
                }
            )
    }
}
