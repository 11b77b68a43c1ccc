/*
 * Tracks one pointer after its down event inside a pointer-input scope, writing each still-pressed
 * change for that id into the shared latestChange reference so the caller can read the latest
 * position once the wait ends.
 */
package com.lorriRix.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputChange

import kotlin.jvm.internal.Ref

// Watches the held pointer and returns false once it is lifted, lost or moves past the touch slop;
// otherwise it keeps waiting until the caller stops it.

internal class DragHoldCompletedWatcher(
    private val latestChange: Ref.ObjectRef<PointerInputChange>,
    private val down: PointerInputChange,
    private val touchSlop: Float,
    private val pointerId: PointerId
) {
    suspend fun AwaitPointerEventScope.invoke(): Boolean {
        var awaitEvent: PointerEvent = awaitPointerEvent()
        while (true) {
                                        val currentChange = awaitEvent.changes
                                            .firstOrNull { it.id == pointerId }
                                        if (currentChange == null || !currentChange.pressed) return false
                                        // Stored before the slop check, so the change that crosses
                                        // the slop is also the one the caller sees.
                                        latestChange.element = currentChange
                                        val dx = currentChange.position.x - down.position.x
                                        val dy = currentChange.position.y - down.position.y
                                        // Each axis is checked on its own against the down
                                        // position: with slop 8, dx = 6 and dy = 6 still count as
                                        // a hold, although the diagonal is about 8.5.
                                        if (kotlin.math.abs(dx) > touchSlop || kotlin.math.abs(dy) > touchSlop) return false
                                        awaitEvent = awaitPointerEvent()
        }
    }
}
