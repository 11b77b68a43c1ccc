package com.altania.normalmode

/**
 * How a child tablet runs: PROTECTED keeps the child inside Altania's home and lanes, NORMAL leaves
 * Android's own launcher in charge.
 */
enum class ChildTabletMode { PROTECTED, NORMAL }
