/*
 * Draws one app-lane grid cell from its index: the list entry becomes an AppLaneTile with a
 * remembered selection action for that rule.
 */
package com.lorriRix.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lorriRix.model.ManagedAppRule

class AppLaneGridItemContent(
    private val items: List<Any?>,
    private val onSelectRule: (ManagedAppRule) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The cast throws if the entry is null or not a ManagedAppRule.
        val rule = items[index] as ManagedAppRule
        AppLaneTile(
            rule = rule,
            selection = remember(onSelectRule, rule) {
                AppRuleSelectAction(
                    onSelectRule = onSelectRule,
                    rule = rule,
                )
            },
        )
    }
}
