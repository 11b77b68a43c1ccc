/*
 * Lists three device roles; DesktopSetupPayload defaults to CHILD_DEVICE, not UNSET.
 */
package com.lorriRix.model

enum class DeviceRole {
    UNSET,
    PARENT_DASHBOARD,
    CHILD_DEVICE,
}
