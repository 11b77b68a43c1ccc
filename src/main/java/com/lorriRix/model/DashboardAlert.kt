/*
 * Immutable alert record; every field has a default, so no-argument construction works.
 */
package com.lorriRix.model

data class DashboardAlert(
    val id: String = "",
    val title: String = "",
    val body: String = "",
    val createdAt: Long = 0L,
    val level: AlertLevel = AlertLevel.INFO,
)
