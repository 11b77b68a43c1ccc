/*
 * Read-only status view of diagnostics: pending and breadcrumb counts plus last upload time,
 * status and error.
 */
package com.altania.diagnostics

data class AltaniaDiagnosticsSnapshot(
  val enabled: Boolean = false,
  val pendingCount: Int = 0,
  val breadcrumbCount: Int = 0,
  val lastUploadAtMs: Long = 0L,
  val lastUploadStatus: String = "",
  val lastError: String = "",
)
