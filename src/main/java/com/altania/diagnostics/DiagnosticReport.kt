/*
 * Bundles one report's text, timing, thread, stack trace, breadcrumbs and device and app-state
 * maps into a single value.
 */
package com.altania.diagnostics

import java.util.UUID

/**
 * Each instance built without an id gets a fresh random UUID string, while copy() keeps the
 * existing id unless one is given.
 */
internal data class DiagnosticReport(
  val id: String = UUID.randomUUID().toString(),
  val type: String = "",
  val summary: String = "",
  val detail: String = "",
  val createdAtMs: Long = 0L,
  val sessionId: String = "",
  val uploadReason: String = "",
  val threadName: String = "",
  val durationMs: Long? = null,
  val stackTrace: String = "",
  val breadcrumbs: List<DiagnosticBreadcrumb> = emptyList(),
  val device: Map<String, Any?> = emptyMap(),
  val appState: Map<String, Any?> = emptyMap(),
)
