package com.seltavio.common.io.async.impl.nio;

import com.seltavio.common.io.async.AsynchronousIOHandler;
import com.seltavio.common.io.async.BufferedIOCompletionStatus;
import com.seltavio.common.io.async.IOCompletionStatus;
import com.seltavio.common.io.async.impl.AbstractAsyncIOChannel;
import com.seltavio.common.io.async.impl.AbstractIORequest;
import com.seltavio.common.io.async.impl.BufferPool;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NIO specific implementation of a compound write request.
 */
class NioWriteRequest extends AbstractIORequest implements NioRequest  {

    private static final Logger LOGGER = LoggerFactory.getLogger(NioWriteRequest.class);

    private final NioEventDispatcher dispatcher;
    /**
     * Replaced by the partly written buffer, so the next performIO() resumes where it stopped.
     */
    private ByteBuffer outputBuffer;
    /**
     * Accumulates across every buffer and every performIO() call of this request.
     */
    private int totalBytesWritten;
    private Exception exception;
    private int writeResult;

    /**
     * Constructor.
     *
     * @param dispatcher the <code>NioEventDispatcher</code> instance that initiated this request.
     * @param channel      the channel to write to.
     * @param handler      the handler to invoke when the request has been completed.
     * @param outputBuffer the buffer holding the data to write.
     */
    public NioWriteRequest(NioEventDispatcher dispatcher, AbstractAsyncIOChannel channel, AsynchronousIOHandler handler, ByteBuffer outputBuffer) {
        super(channel, handler);
        this.dispatcher = dispatcher;
        this.outputBuffer = outputBuffer;
    }

    public void submit() {
        dispatcher.submitRequest(this);
    }

    public int operationBitmask() {
        return SelectionKey.OP_WRITE;
    }

    public SocketChannel selectableChannel() {
        return ((NioChannel) channel()).socketChannel();
    }

    public boolean isReadyForImmediateNotificationDispatch() {
        return false;
    }

    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("Write request id = ").append(requestId());
        buf.append(", requestor = ").append(requestor());
        buf.append(", totalBytesWritten = ").append(totalBytesWritten);
        return buf.toString();
    }

    public boolean performIO() {
        boolean _writeComplete = true;
        SocketChannel socketChannel = selectableChannel();
        ByteBuffer writeBuffer = buffer();

        try {
            // After the request's own buffer, this drains the buffers the channel has queued, so
            // one request can write many buffers.
            for (; writeBuffer != null; writeBuffer = channel().getNextWriteBuffer()) {
                // A non-blocking write may write fewer bytes than remain, including 0.
                writeResult = socketChannel.write(writeBuffer);
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("performIO : writeResult = " + writeResult);
                }

                // Releases the buffer, discards queued buffers, and completes the request. run()
                // then reports CHANNEL_CLOSED.
                if (writeResult == -1) {
                    // Socket closed on other side.
                    BufferPool.instance().release(writeBuffer);

                    // Discard the pending write buffers
                    channel().clearWriteBufferQueue();
                    break;
                }
                else {
                    totalBytesWritten += writeResult;

                    // Example: 1000 bytes remaining and a write of 600 leave 400. The request
                    // returns false and waits for OP_WRITE.
                    _writeComplete = (writeBuffer.remaining() > 0) ? false : true;
                    if (!_writeComplete) {
                        // There is more data to write, but we might not be able to write any
                        // more to the socket at the moment (or maybe we can).  Break
                        // out of our loop, set the current write buffer as the request's
                        // buffer, and wait for selection to determine when the socket is available
                        // for writing again.
                        setBuffer(writeBuffer);
                        break;
                    }
                    else {
                        // Successfully wrote all the data in the buffer.
                        BufferPool.instance().release(writeBuffer);
                    }
                }
            }
        }
        catch (Exception ex) {
            // The flag keeps its last value, true unless a partial write preceded. The request
            // completes and run() reports the exception.
            exception = ex;
            BufferPool.instance().release(writeBuffer);
            // Discard the pending write buffers
            channel().clearWriteBufferQueue();
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("performIO : _writeComplete = " + _writeComplete);
        }

        // True with nothing written if the initial buffer is null.
        return _writeComplete;
    }

    public void run() {
        if (exception == null) {
            // The -1 result matters only when no exception was recorded.
            if (writeResult == -1) {
                invokeHandler(new BufferedIOCompletionStatus(channel(), IOCompletionStatus.Result.CHANNEL_CLOSED, requestId()));
            }
            else {
                invokeHandler(new BufferedIOCompletionStatus(channel(), totalBytesWritten, requestId()));
            }
        }
        else {
            invokeHandler(new BufferedIOCompletionStatus(channel(), exception, requestId()));
        }
    }

    protected void invokeHandler(BufferedIOCompletionStatus status) {
        // With tracking on, every completed write is logged at info level.
        if (channel().isRequestTrackingEnabled()) {
            StringBuilder buf = new StringBuilder();
            buf.append("Write request #").append(requestId());
            buf.append(" completed on behalf of requestor ").append(requestor());
            buf.append("; address = ").append(channel().remoteAddress());
            buf.append(", result = ").append(status.result());
            buf.append(", bytes written = ").append(status.bytesTransferred());
            LOGGER.info(buf.toString());
        }
        channel().invokeWriteHandler(handler(), status);
    }

    protected ByteBuffer buffer() {
        return outputBuffer;
    }

    protected void setBuffer(ByteBuffer b) {
        outputBuffer = b;
    }

}
