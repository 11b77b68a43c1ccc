package com.lorriRix.platform

/**
 * The app the child is in now and the next approved app that the session controls can switch to.
 */
data class ChildSessionControlState(
    val activePackageName: String,
    val activeLabel: String,
    val nextPackageName: String?,
    val nextLabel: String?,
)
