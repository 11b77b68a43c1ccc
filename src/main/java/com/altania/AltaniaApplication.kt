package com.altania

/**
 * AltaniaPolicyUpdateReceiver casts applicationContext to the parent type, which this subclass still
 * satisfies.
 */
class AltaniaApplication : com.lorriRix.AltaniaApplication()
