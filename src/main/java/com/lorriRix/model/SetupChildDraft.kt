/*
 * Holds one child's setup entry as an immutable value, starting selected with empty text fields
 * and no settings.
 */
package com.lorriRix.model

data class SetupChildDraft(
  val id: String = "",
  val name: String = "",
  val dateOfBirthIso: String = "",
  val ageBand: AgeBand = AgeBand.KIDS,
  val selected: Boolean = true,
  val settings: SetupChildSettings? = null
)
