/*
 * Runs the family-creation callback while raising the saving flag, and turns any thrown error into
 * a user-facing message.
 */
package com.lorriRix.ui

import androidx.compose.runtime.MutableState

internal suspend fun createFamilyDialogSave(
  saving: MutableState<Boolean>,
  errorMessage: MutableState<String>,
  onConfirm: suspend (String, String, String, String) -> Unit,
  householdName: MutableState<String>,
  parentName: MutableState<String>,
  parentGuardianTwoName: MutableState<String>,
  parentPin: MutableState<String>,
) {
  saving.value = true
  errorMessage.value = ""
  try {
  // Names are trimmed, but the PIN is passed exactly as typed.
  onConfirm(householdName.value.trim(), parentName.value.trim(), parentGuardianTwoName.value.trim(), parentPin.value)
  } catch (error: Throwable) {
  // A null or blank error message falls back to the fixed default text.
  errorMessage.value = error.message?.takeIf { message -> message.isNotBlank() } ?: "Altania could not create the new family yet."
  }
  // Reached after success or a caught error, so saving resets either way.
  saving.value = false
}
