package com.altania.launcher

/**
 * The child tablet's HOME screen: the same root UI as MainActivity, registered for the HOME category and
 * enabled only once Altania owns the child tablet (FamilyGuardDeviceAdminReceiver.primeAltaniaHome).
 */
class ProtectedHomeActivity : com.lorriRix.MainActivity()
