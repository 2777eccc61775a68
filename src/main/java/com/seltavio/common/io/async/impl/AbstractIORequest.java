package com.seltavio.common.io.async.impl;

import com.seltavio.common.io.async.AsynchronousIOHandler;

/**
 * Abstract implementation of the core I/O request.
 */
public abstract class AbstractIORequest implements IORequest {

    private final AbstractAsyncIOChannel ayncChannel;

    private final AsynchronousIOHandler asyncHandler;

    private final long requestId;
    /**
     * Static, so one sequence is shared by every request in the class loader. It starts at 0.
     */
    private static long nextRequestId;
    private final Object requestor;

    /**
     * Constructor.
     *
     * @param ayncChannel   The I/O channel the request is executing against.
     * @param asyncIOHandler The completion handler tasked with answering the request.
     */
    protected AbstractIORequest(AbstractAsyncIOChannel ayncChannel, AsynchronousIOHandler asyncIOHandler) {

        this.ayncChannel = ayncChannel;
        this.asyncHandler = asyncIOHandler;
        // Post-increment: the first request gets ID 0, the next gets 1.
        requestId = nextRequestId++;
        // The requestor is the handler itself. It appears in toString and in request-tracking
        // logs.
        requestor = asyncIOHandler;
    }

    /**
     * Returns the channel the request is executing against.
     *
     * @return The I/O channel instance.
     */
    @Override
    public AbstractAsyncIOChannel channel() {
        return this.ayncChannel;
    }

    /**
     * Returns the completion handler for the request.
     *
     * @return The completion handler.
     */
    protected AsynchronousIOHandler handler() {
        return this.asyncHandler;
    }

    /**
     * Gets the request ID.
     *
     * @return Long that uniquely identifies the request among all instantiated requests in the span of the
     * parent JVM's lifetime.
     */
    public long requestId() {
        return requestId;
    }

    /**
     * Returns a back pointer to the object who requested the operation.
     *
     * @return An Object that requested the operation.
     */
    public Object requestor() {
        return requestor;
    }


}
