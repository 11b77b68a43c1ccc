package com.google.android.gms.internal.amapi

/**
 * A wrapper around a [MutableListIterator] that exposes only read-only iteration. All modification
 * operations (add, remove, set) will result in an [UnsupportedOperationException].
 */
internal class ReadOnlyListIterator<T : Any?>(private val delegate: MutableListIterator<out T>) :
  ListIterator<T> {
  /**
   * Position and indices are the delegate's, so moving either this or the delegate moves both.
   */
  override fun hasNext() = delegate.hasNext()

  override fun next() = delegate.next()

  override fun hasPrevious() = delegate.hasPrevious()

  override fun previous() = delegate.previous()

  override fun nextIndex() = delegate.nextIndex()

  override fun previousIndex() = delegate.previousIndex()
}
