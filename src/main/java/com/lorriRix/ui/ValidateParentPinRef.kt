/*
 * Turns the repository's parent PIN check into a (String) -> Boolean function that returns its
 * result unchanged.
 */
package com.lorriRix.ui

import com.lorriRix.data.FamilyGuardRepository

internal class ValidateParentPinRef(
    private val receiver: FamilyGuardRepository
) : Function1<String, Boolean> {
    override operator fun invoke(pin: String): Boolean {
        return receiver.validateParentPin(pin)
    }
}
