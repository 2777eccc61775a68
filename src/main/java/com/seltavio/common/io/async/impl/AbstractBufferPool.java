package com.seltavio.common.io.async.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides buffers of different sizes for various server usage. Free buffers are kept
 * in a list sorted by size.
 */
public abstract class AbstractBufferPool<T> {

  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractBufferPool.class);

  private final Comparator<ManagedBuffer<T>> comparator = new BufferComparator();
  /**
   * One shared search key. It is touched only inside synchronized(this), so concurrent reserves
   * cannot overwrite its size.
   */
  private final DummyBuffer dummyBuffer = new DummyBuffer();
  /**
   * Free buffers sorted by ascending size so binary search works. Created lazily by buffers().
   */
  private List<ManagedBuffer<T>> bufferList;
  /**
   * Counts allocations and is never decremented. size() instead counts free buffers in the list.
   */
  private int bufferCount;

  /**
   * Reserves a new buffer with the default capacity.
   *
   * @return A new buffer.
   */
  public T reserve() {
    return reserve(getDefaultSize());
  }

  /**
   * Returns the current number of buffers managed by the instance.
   *
   * @return The number of buffers under management.
   */
  public int size() {
    return buffers().size();
  }

  /**
   * Reserve buffer of specified capacity.
   *
   * @param requestedBufferSize The size of the requested buffer.
   * @return The reserved buffer.
   */
  public T reserve(int requestedBufferSize) {

    int defaultSize = getDefaultSize();
    ManagedBuffer<T> poolItem = null;

    synchronized (this) {

      // Newly allocated buffers are never smaller than the default page size.
      int allocationSize = requestedBufferSize > defaultSize ? requestedBufferSize : defaultSize;

      int index = 0;
      if (buffers().size() == 0) {
        poolItem = allocate(allocationSize);
        bufferCount++;
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("buffer count = " + bufferCount);
        }
      } else {

        // The search uses the requested size, not allocationSize, so any free buffer at least that
        // large is reused. For example, with free sizes [4096, 8192], a request for 5000 gets the
        // 8192 buffer. A request of 0 or less gets the smallest free buffer.
        dummyBuffer.setSize(requestedBufferSize);
        index = findInsertionIndex(dummyBuffer);
        // No free buffer is large enough, so a new one is allocated and the list is left
        // unchanged.
        if (index == buffers().size()) {

          poolItem = allocate(allocationSize);
          bufferCount++;
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("buffer count = " + bufferCount);
          }
        } else {
          poolItem = buffers().remove(index);
        }
      }
    }

    return poolItem.buffer();
  }

  /**
   * Releases a previously reserved buffer.
   *
   * @param buffer The previously reserved buffer.
   */
  public void release(final T buffer) {
    // Each release wraps the buffer in a fresh ManagedBuffer and clears it outside the lock. There
    // is no duplicate check, so releasing the same buffer twice lists it twice.
    ManagedBuffer<T> poolItem = allocateEmpty();
    poolItem.attach(buffer);
    poolItem.clear();

    synchronized (this) {

      buffers().add(findInsertionIndex(poolItem), poolItem);

      if (LOGGER.isDebugEnabled()) {
        LOGGER.trace("buffer released; pool size = " + size());
      }
    }
  }

  /**
   * Determines the index within the buffer list that a new entry of this size should be placed.
   *
   * @param newItem THe buffer to find an insertion point for.
   * @return The index into the buffer list that the buffer should be placed.
   */
  protected int findInsertionIndex(final ManagedBuffer<T> newItem) {

    // On a miss, binarySearch returns -(insertion point) - 1. For example, -3 becomes index 2.
    // With equal sizes, any matching index may be returned.
    int index = Collections.binarySearch(buffers(), newItem, comparator);
    if (index < 0) {
      index = (index + 1) * -1;
    }
    return index;
  }

  /**
   * Extends the capacity of an existing buffer.
   *
   * @param buffer      The buffer to extend.
   * @param newCapacity The new desired capacity.
   * @return The buffer with the new capacity.
   */
  public T extendCapacity(T buffer, int newCapacity) {

    // reserve and release lock the same monitor again; reentrancy allows this.
    synchronized (this) {
      return extend(buffer, newCapacity, true);
    }
  }

  /**
   * Extends a buffer.
   *
   * @param buffer          The buffer to extend.
   * @param newSize         The desired size.
   * @param preserveContent Indicates whether the current content should be preserved while extending
   *                        to the new capacity.
   * @return The extended buffer.
   */
  protected T extend(T buffer, int newSize, boolean preserveContent) {
    // The new buffer is reserved before the old one is released, so the old buffer cannot come
    // back as its own replacement. Contents are copied before the release.
    T newBuffer = reserve(newSize);
    if (preserveContent) {
      transferBufferContents(buffer, newBuffer);
    }
    release(buffer);
    return newBuffer;
  }

  protected List<ManagedBuffer<T>> buffers() {
    if (this.bufferList == null) {
      this.bufferList = new ArrayList<ManagedBuffer<T>>();
    }
    return this.bufferList;
  }

  private class BufferComparator implements Comparator<ManagedBuffer<T>> {

    @Override
    public int compare(ManagedBuffer<T> buffer1, ManagedBuffer<T> buffer2) {

      // Orders buffers by ascending size; equal sizes compare as 0.
      int results = buffer1.size() == buffer2.size() ? 0 : -1;
      if ((results != 0) && (buffer1.size() > buffer2.size())) {
        results = 1;
      }
      return results;
    }
  }

  /**
   * Carries only a size for binary searches and never holds a real buffer.
   */
  private class DummyBuffer implements ManagedBuffer<T> {

    private int bufferSize;

    public DummyBuffer() {
    }

    @Override
    public int size() {
      return bufferSize;
    }

    @Override
    public void clear() {
    }

    @Override
    public T buffer() {
      return null;
    }

    @Override
    public void attach(T buffer) {
    }

    public void setSize(int size) {
      this.bufferSize = size;
    }
  }

  /**
   * Returns the default buffer size.
   *
   * @return Default buffer size in bytes.
   */
  protected abstract int getDefaultSize();

  protected abstract ManagedBuffer<T> allocate(int size);

  protected abstract ManagedBuffer<T> allocateEmpty();

  protected abstract void transferBufferContents(T oldBuffer, T newBuffer);


}
