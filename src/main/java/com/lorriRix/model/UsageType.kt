package com.lorriRix.model

/**
 * How a usage session counted: the same lanes as AppAccessCategory.
 */
enum class UsageType { ALWAYS_ON, REWARD, CHORE, BLOCKED }
