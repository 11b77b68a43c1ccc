package com.lorriRix.model

/**
 * Age bands in age order; the defaults and the dashboard presets in FamilyGuardModels.kt follow them.
 */
enum class AgeBand { PRESCHOOL, EARLY_YEARS, KIDS, TWEEN, TEEN }
