package com.seltavio.common.io.async.impl;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pool of {@link ByteBuffer} objects for general use.
 */
public final class BufferPool extends AbstractBufferPool<ByteBuffer> {

    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(BufferPool.class);

    /** Key used to retrieve the default buffer size from system properties */
    private static final String BUFFER_POOL_BUFFER_SIZE_KEY = "DMZBufferPoolBufferSize";

    /** Default Buffer Size */
    private static final int DEFAULT_BUFFER_SIZE = 65535;

    /** The default buffer size retrieved from system properties */
    private static int defaultBufferSize = DEFAULT_BUFFER_SIZE;

    /** Singleton instance */
    private static final BufferPool POOL_INSTANCE = new BufferPool();

    static {
        // Read once when the class loads. POOL_INSTANCE already exists by then, but its
        // constructor reads nothing, and getDefaultSize() reads the field on each call, so the
        // property still takes effect. A value that does not parse is logged, and 65535 stays.
        String val = System.getProperty(BUFFER_POOL_BUFFER_SIZE_KEY);
        if (val != null) {
            try {
                defaultBufferSize = Integer.valueOf(val);
            } catch (NumberFormatException e) {
                LOGGER.error("Failed to parse value \"" + val + "\" for system property \"" +
                             BUFFER_POOL_BUFFER_SIZE_KEY + "\"");
            }
        }

        LOGGER.info("Default buffer pool buffer size: " + defaultBufferSize);
    }

    /** "Adapts" an existing ByteBuffer instance into a managed instance. */
    private static class ManagedByteBufferAdapter extends AbstractManagedBufferAdapter<ByteBuffer> {

        public ManagedByteBufferAdapter(ByteBuffer buffer) {
            super(buffer);
        }

        public ManagedByteBufferAdapter() {
            super();
        }

        /* (non-JavaDoc)
         * @see com.seltavio.common.io.async.impl.ManagedBuffer#clear()
         */
        public void clear() {
            // Resets position and limit only; the bytes themselves are not zeroed.
            buffer().clear();
        }

        /* (non-JavaDoc)
         * @see com.seltavio.common.io.async.impl.ManagedBuffer#size()
         */
        public int size()
        {
            // Reports capacity, so position and limit do not affect the size.
            return buffer().capacity();
        }
    }

    /**
     * Returns the singleton instance.
     */
    public static BufferPool instance() {
        return POOL_INSTANCE;
    }

    // Private ctor = singleton
    private BufferPool() {
    }

    /* (non-JavaDoc)
    * @see com.seltavio.common.io.async.impl.AbstractBufferPool#getDefaultSize()
    */
    protected int getDefaultSize() {
        return defaultBufferSize;
    }

    /** {@inheritDoc} */
    protected ManagedBuffer<ByteBuffer> allocate(int size) {
        // Direct buffers live outside the Java heap; capacity is exactly the requested size.
        return new ManagedByteBufferAdapter(ByteBuffer.allocateDirect(size));
    }

    /** {@inheritDoc} */
    protected ManagedBuffer<ByteBuffer> allocateEmpty() {
        // No buffer is passed in here; ManagedBuffer.attach() can supply one.
        return new ManagedByteBufferAdapter();
    }

    /**
     * Obtains an ByteBuffer of the default size from the pool and returns it.
     */
    public ByteBuffer reserve() {
        return reserve(defaultBufferSize);
    }

    /**
     * Returns the default buffer size.
     */
    public static int getDefaultBufferSize() {
        return defaultBufferSize;
    }

    /* (non-JavaDoc)
    * @see com.seltavio.common.io.async.impl.AbstractBufferPool#transferBufferContents(T, T)
    */
    protected void transferBufferContents(ByteBuffer buffer, ByteBuffer newBuffer) {
        // Copies bytes 0 to limit of the old buffer to newBuffer's current position. newBuffer
        // needs that much room, or BufferOverflowException is thrown. Example: old limit 100 into
        // a new 200-byte buffer leaves new position 100.
        buffer.position(0);
        newBuffer.put(buffer);
    }

    /**
     * Obtains an ByteBuffer of the specified size from the pool, optionally copies the contents
     * of the given buffer into it, releases the given buffer and returns the new one.
     */
    protected ByteBuffer extend(ByteBuffer buffer, int size, boolean copyContents)
    {
            // Reserve a larger buffer of the same type
        ByteBuffer newBuffer = reserve(size);

        if (copyContents)
        {
            transferBufferContents(buffer, newBuffer);
        }

        // The old buffer goes back to the pool, so callers must use only the returned one from
        // here on.
        release(buffer);

        return newBuffer;
    }

}
