package com.google.android.gms.internal.amapi

/**
 * A wrapper around a [MutableIterator] that exposes only read-only iteration. All modification
 * operations ([Iterator.remove]) will result in an [UnsupportedOperationException].
 */
internal class ReadOnlyIterator<T : Any?>(private val delegate: MutableIterator<out T>) : Iterator<T> {
  /**
   * Elements and exceptions come straight from the delegate, and changes to its collection show
   * through.
   */
  override fun hasNext() = delegate.hasNext()

  override fun next() = delegate.next()
}
