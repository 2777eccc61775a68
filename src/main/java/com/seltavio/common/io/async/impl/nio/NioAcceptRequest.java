/*
 * Represents one pending accept on a server channel for the NIO dispatcher. submit hands the
 * request to the dispatcher, which learns what to wait for from operationBitmask and
 * selectableChannel. performIO then accepts the client and stores the outcome in completionStatus,
 * and run passes that stored status to the handler, so performIO has to run before run.
 */
package com.seltavio.common.io.async.impl.nio;

import com.seltavio.common.io.async.AcceptCompletionStatus;
import com.seltavio.common.io.async.AsynchronousAcceptHandler;
import com.seltavio.common.io.async.AsynchronousIOChannel;
import com.seltavio.common.io.async.AsynchronousIoSubsystem;
import com.seltavio.common.io.async.impl.AbstractAcceptRequest;
import com.seltavio.common.io.async.impl.AbstractServerChannel;

import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Concrete imlementation of an accept request.
 *
 */
class NioAcceptRequest extends AbstractAcceptRequest implements NioRequest
{
    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(NioAcceptRequest.class);

    /**
     * Set only by performIO. It holds either the accepted client channel or the exception, and
     * stays null until performIO runs.
     */
    private AcceptCompletionStatus completionStatus;

    /**
     * ctor
     *
     * @param channel
     * @param handler
     */
    protected NioAcceptRequest(AbstractServerChannel channel, AsynchronousAcceptHandler handler)
    {
        super(channel, handler);
    }

    /* (non-javadoc)
     * @see com.seltavio.common.io.async.impl.AbstractIORequest#submit()
     */
    public void submit()
    {
        ((NioEventDispatcher)AsynchronousIoSubsystem.instance()).submitRequest(this);
    }

    /* (non-javadoc)
     * @see com.seltavio.common.io.async.impl.nio.NioRequest#operationBitmask()
     */
    public int operationBitmask()
    {
        return SelectionKey.OP_ACCEPT;
    }

    /* (non-javadoc)
     * @see com.seltavio.common.io.async.impl.nio.NioRequest#selectableChannel()
     */
    public ServerSocketChannel selectableChannel()
    {
        return ((NioServerChannel)channel()).socketChannel();
    }

    /* (non-javadoc)
     * @see com.seltavio.common.io.async.impl.nio.NioRequest#isReadyForImmediateNotificationDispatch()
     */
    public boolean isReadyForImmediateNotificationDispatch()
    {
        // Always false, so an accept is never reported before the selector signals the server
        // channel as ready.
        return false;
    }

    /* (non-javadoc)
     * @see com.seltavio.common.io.async.impl.nio.NioRequest#performIO()
     */
    public boolean performIO()
    {
        if (LOGGER.isTraceEnabled())
        {
            LOGGER.trace("performIO invoked for address " + channel().address());
        }

        try {
            AsynchronousIOChannel clientChannel = ((NioServerChannel)channel()).accept();
            completionStatus = new AcceptCompletionStatus(channel(), clientChannel);

        } catch (Exception e) {
            // Any failure, including one thrown by accept itself, becomes a status carrying the
            // exception instead of propagating, so the handler is still called.
            completionStatus = new AcceptCompletionStatus(channel(), e);
        }

        // Returns true on both paths, since a status has been recorded either way.
        return true;
    }

    public void run()
    {
        invokeHandler(completionStatus);
    }
}
