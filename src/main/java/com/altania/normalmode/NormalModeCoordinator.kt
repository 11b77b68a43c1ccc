/*
 * Derives the tablet mode from FamilyGuardState alone and stores or changes nothing.
 */
package com.altania.normalmode

import com.lorriRix.model.FamilyGuardState
import com.lorriRix.model.RestrictionMode

/**
 * Picks the child-tablet mode from the state: only a child tablet whose active child's age band asks
 * for protected mode runs PROTECTED.
 */
object NormalModeCoordinator {
    /**
     * Both conditions must hold: a PROTECTED restriction mode on an install that is not a child
     * tablet still gives NORMAL.
     */
    fun currentMode(state: FamilyGuardState): ChildTabletMode =
        if (state.isChildTabletInstall && state.activeRestrictionMode == RestrictionMode.PROTECTED) {
            ChildTabletMode.PROTECTED
        } else {
            ChildTabletMode.NORMAL
        }
}
