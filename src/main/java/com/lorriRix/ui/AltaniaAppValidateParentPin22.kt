package com.lorriRix.ui

import com.lorriRix.data.FamilyGuardRepository

internal class AltaniaAppValidateParentPin22(
    private val receiver: FamilyGuardRepository
) : Function1<String, Boolean> {
    /**
     * Returns the repository's PIN check result as is; nothing is checked here.
     */
    override operator fun invoke(p1: String): Boolean {
        return receiver.validateParentPin(p1)
    }
}
