package com.altania

/**
 * The fully qualified name must stay equal to AltaniaAdmin.MAIN_ACTIVITY_CLASS_NAME.
 */
class MainActivity : com.lorriRix.MainActivity()
