/*
 * Binds one rule to a selection callback, giving a no-argument action that passes that rule.
 */
package com.lorriRix.ui

import com.lorriRix.model.ManagedAppRule

internal class AppRuleSelectAction(
    private val onSelectRule: (ManagedAppRule) -> Unit,
    private val rule: ManagedAppRule,
) : () -> Unit {
    override fun invoke() {
        onSelectRule(rule)
    }
}
