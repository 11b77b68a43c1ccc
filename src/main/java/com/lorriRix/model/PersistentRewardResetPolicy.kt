/*
 * Lists the ways earned reward time can be reset, each value carrying a short title and a longer
 * description.
 */
package com.lorriRix.model

enum class PersistentRewardResetPolicy(
    val title: String,
    val supportingText: String
) {
    DAILY(
        title = "Daily",
        supportingText = "Reset earned reward time at the end of each day."
    ),
    WEEKLY(
        title = "Weekly",
        supportingText = "Reset earned reward time at the end of each week."
    ),
    NEVER(
        title = "Never",
        supportingText = "Keep earned reward time until it is used."
    )
}
