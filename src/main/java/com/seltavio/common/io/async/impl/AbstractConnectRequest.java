package com.seltavio.common.io.async.impl;

import com.seltavio.common.io.async.AsynchronousIOHandler;
import com.seltavio.common.io.async.IOCompletionStatus;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Provides base capability for connect requests. This implementation caches the remote
 * address the connect is executing against.
 */
public abstract class AbstractConnectRequest extends AbstractIORequest {

    /**
     * Remote address.
     */
    private final InetSocketAddress remoteAddr;

    /**
     * Constructor.
     *
     * @param ayncIOChannel The I/O channel the connect is executing against.
     * @param remoteAddr    The remote address.
     * @param asyncIOHandler   The completion handler to invoke.
     */
    public AbstractConnectRequest(AbstractAsyncIOChannel ayncIOChannel, InetSocketAddress remoteAddr,
                                  AsynchronousIOHandler asyncIOHandler) throws IOException {
        // The superclass constructor assigns the request ID.
        super(ayncIOChannel, asyncIOHandler);
        this.remoteAddr = remoteAddr;
    }

    /**
     * Returns the address that the connect is executing against.
     *
     * @return THe remote address.
     */
    protected InetSocketAddress remoteAddress() {
        return this.remoteAddr;
    }

    /**
     * Completes the post-connect processing.
     *
     * @param status Status indicating the result of the connect.
     */
    protected void postConnect(IOCompletionStatus status) {

        // Cache the local and remote addresses within the channel, then clear the
        // pending connect and notify the completion handler.
        AbstractAsyncIOChannel channel = channel();
        // Addresses are cached before the handler runs, so it sees them. CONNECT is cleared first
        // so the handler may start another connect. The clear may also close the channel if a
        // close was deferred and no write is pending.
        channel.cacheLocalAndRemoteAddresses();
        channel.clearOperationPending(AbstractAsyncIOChannel.OperationType.CONNECT);

        // Unlike invokeReadHandler, exceptions from this handler are not caught and propagate to
        // the caller.
        handler().connectCompleted(status);
    }


}
