package com.seltavio.common.io.async.impl.nio;

import com.seltavio.common.io.async.impl.IORequest;

import java.nio.channels.SelectableChannel;

/**
 * NIO-specific I/O operation request.
 */
interface NioRequest extends Runnable, IORequest {

    /**
     * Returns the {@link SelectableChannel} instance associated with this I/O request.
     *
     * @return <code>SelectableChannel</code> instance for this I/O request
     */
    SelectableChannel selectableChannel();

    /**
     * Returns the bitmask corresponding to the selection key's {@link SelectionKey#OP_ACCEPT}, {@link SelectionKey#OP_WRITE}, {@link SelectionKey#OP_READ} fields.
     *
     * @return bitmask
     */
    int operationBitmask();

    /**
     * Performs the I/O operation represented by this request.
     *
     * @return true if the I/O request has completed; false otherwise.
     */
    boolean performIO();

    /**
     * Indicates whether the request may benefit from an immediate dispatch
     * of completion notification, regardless of whether an associated I/O
     * operation may be ready.
     *
     * @return true if immediate completion notification is required; false otherwise.
     */
    boolean isReadyForImmediateNotificationDispatch();

}
