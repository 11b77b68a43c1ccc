/*
 * The set of icon shapes a chore can be shown with.
 */
package com.lorriRix.ui

enum class ChoreIconGlyph {
    TASK,
    BED,
    DELETE,
    BOOK,
    SCHOOL,
    CLEANING,
    KITCHEN,
    LAUNDRY,
    PETS,
    HOME
}
