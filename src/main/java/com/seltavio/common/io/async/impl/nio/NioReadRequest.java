/*
 * Reads from a connection's socket channel through the NioEventDispatcher. submit() hands the
 * request to the dispatcher, which queues it and adds OP_READ to the channel's selection key. Each
 * time that key is selected, the dispatcher calls performIO(), which reads once and reports
 * whether the request is finished. On true the dispatcher detaches the request and runs run() on
 * its executor, which calls the completion handler.
 */
package com.seltavio.common.io.async.impl.nio;

import com.seltavio.common.io.async.AsynchronousIOHandler;
import com.seltavio.common.io.async.impl.AbstractAsyncIOChannel;
import com.seltavio.common.io.async.impl.AbstractReadRequest;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NIO-specific implementation of an I/O read request.
 */
class NioReadRequest extends AbstractReadRequest implements NioRequest {

    private static final Logger LOGGER = LoggerFactory.getLogger(NioWriteRequest.class);
    private final NioEventDispatcher dispatcher;

    public NioReadRequest(NioEventDispatcher dispatcher, AbstractAsyncIOChannel channel, AsynchronousIOHandler handler) {
        super(channel, handler);
        this.dispatcher = dispatcher;
    }

    public NioReadRequest(NioEventDispatcher dispatcher, AbstractAsyncIOChannel channel, AsynchronousIOHandler handler,
            ByteBuffer buffer) {
        super(channel, handler, buffer);
        this.dispatcher = dispatcher;
    }

    NioReadRequest(NioEventDispatcher dispatcher, AbstractAsyncIOChannel channel, AsynchronousIOHandler handler, int minimumDataSize) {
        super(channel, handler, minimumDataSize);
        this.dispatcher = dispatcher;
    }

    NioReadRequest(NioEventDispatcher dispatcher, AbstractAsyncIOChannel channel, AsynchronousIOHandler handler, int minimumDataSize,
            ByteBuffer buffer) {
        super(channel, handler, minimumDataSize, buffer);
        this.dispatcher = dispatcher;
    }

    /**
     * Since isReadyForImmediateNotificationDispatch() is false, the dispatcher queues this request
     * and wakes its selector rather than executing it at once.
     */
    public void submit() {
        dispatcher.submitRequest(this);
    }

    @Override
    public int operationBitmask() {
        return SelectionKey.OP_READ;
    }

    @Override
    public SocketChannel selectableChannel() {
        return ((NioChannel) channel()).socketChannel();
    }

    @Override
    public boolean isReadyForImmediateNotificationDispatch() {
        return false;
    }

    /**
     * Returning false leaves the request attached to the key for the next readiness event.
     * Example: with a minimum of 100 bytes, a read of 60 returns false, and a later read of 50
     * brings the total to 110 and returns true.
     */
    public boolean performIO() {
        boolean _readComplete = true;
        int _readResult = 0;
        Exception _exception = null;
        try {
            _readResult = selectableChannel().read(getBuffer());
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("performIO : readResult = " + _readResult);
            }
            // End of stream leaves _readComplete true and passes -1 on to readSucceeded().
            if (_readResult == -1) {
                // Socket closed on the other side
            }
            else {
                recordRead(_readResult);
                _readComplete = totalBytesRead() >= minimumDataSizeRequired();
            }
        }
        catch (Exception e) {
            _exception = e;
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("performIO : _readComplete = " + _readComplete);
        }

        // An exception also counts as complete, so the pending READ flag is cleared on every path
        // that returns true.
        if (_readComplete) {
            // Read operation complete.
            channel().clearOperationPending(AbstractAsyncIOChannel.OperationType.READ);

            // Check for possible error condition.
            if (_exception == null) {
                readSucceeded(_readResult);
            }
            else {
                readFailed(_exception);
            }
        }
        return _readComplete;
    }

    public void run() {
        invokeCompletionHandler();
    }

}
