/*
 * Lists four remote actions an outcome can report; FIND_ME is the outcome's default action.
 */
package com.lorriRix.model

enum class ParentDeviceAction {
    FIND_ME,
    LOCATE,
    SCREENSHOT,
    CAMERA_SHOT
}
