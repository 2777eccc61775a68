package com.seltavio.common.io.async.impl;

/**
 * Interface that all managed buffer implementations should extend
 *
 */
public interface ManagedBuffer<T>
{
    /**
     * Size in bytes; the ByteBuffer adapter in BufferPool reports capacity.
     */
    public int size();

    /** Wrapper to buffer().clear() */
    public void clear();

    /**
     * Obtains the underlying buffer
     */
    public T buffer();

    /**
     * Attaches a new buffer to the managed buffer, but does not release the old one, if present.
     *
     */
    void attach(T buffer);

}
