/*
 * Defines three alert severities; declaration order gives INFO the lowest ordinal and CRITICAL the
 * highest.
 */
package com.lorriRix.model

enum class AlertLevel { INFO, WARNING, CRITICAL }
