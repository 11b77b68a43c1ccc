/*
 * Timestamped event with detail text and string attributes, every field defaulting to zero or
 * empty.
 */
package com.altania.diagnostics

internal data class DiagnosticBreadcrumb(
  val atMs: Long = 0L,
  val event: String = "",
  val detail: String = "",
  val attributes: Map<String, String> = emptyMap(),
)
