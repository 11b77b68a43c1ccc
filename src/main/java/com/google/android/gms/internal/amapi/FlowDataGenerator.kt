/*
 * Takes a time source, defaulting to the system one, but stores nothing.
 */
package com.google.android.gms.internal.amapi

class FlowDataGenerator(timeSource: TimeSource = TimeSources.system())
