package com.altania

import com.lorriRix.platform.FamilyGuardDeviceAdminReceiver

/**
 * The fully qualified name must stay equal to AltaniaAdmin.DEVICE_ADMIN_CLASS_NAME.
 */
class DeviceAdminReceiver : FamilyGuardDeviceAdminReceiver()
