/*
 * An exception that carries a message together with the cause it wraps.
 */
package com.google.android.gms.internal.amapi

internal class ChainedException(message: String, cause: Throwable) : Exception(message, cause)
