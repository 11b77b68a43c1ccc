/*
 * Names three child experience modes, which carry no data beyond their names.
 */
package com.lorriRix.model

enum class ChildExperienceMode {
    PRESCHOOL,
    STANDARD,
    TEEN
}
