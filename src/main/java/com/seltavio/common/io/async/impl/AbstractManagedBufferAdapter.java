package com.seltavio.common.io.async.impl;

/**
 * An adapter implementation of a managed buffer. This implementation is often used to
 * build a specific implementation that doesn't manage its buffer or to wrap an existing
 * buffer.
 */
public abstract class AbstractManagedBufferAdapter<T> implements ManagedBuffer<T> {

    private T managedBuffer;

    protected AbstractManagedBufferAdapter() {}

    /**
     * attach is overridable and runs in this constructor, so a subclass override runs before that
     * subclass's own fields are initialized.
     */
    protected AbstractManagedBufferAdapter(T buffer) {
        attach(buffer);
    }

    @Override
    public void attach(T buffer) {
        // Replaces the reference without releasing the previously attached buffer.
        this.managedBuffer = buffer;
    }

    @Override
    public T buffer() {
        return managedBuffer;
    }
}
