package com.seltavio.common.io.async.impl;

import com.seltavio.common.io.async.AcceptCompletionStatus;
import com.seltavio.common.io.async.AsynchronousAcceptHandler;
import com.seltavio.common.io.async.IOCompletionStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all Accept requests.
 */
public abstract class AbstractAcceptRequest implements IORequest {

    /**
     * Handler exceptions are logged here, never rethrown.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractAcceptRequest.class);

    private final AbstractServerChannel serverChan;
    private final AsynchronousAcceptHandler acceptHandler;

    /**
     * Constructor.
     *
     * @param serverChan    The server channel asociated with the Accept.
     * @param acceptHandler The completion handler specified by the caller.
     */
    protected AbstractAcceptRequest(AbstractServerChannel serverChan,
            AsynchronousAcceptHandler acceptHandler) {
        this.serverChan = serverChan;
        this.acceptHandler = acceptHandler;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractServerChannel channel() {
        return this.serverChan;
    }

    /**
     * Returns the user-specified completion handler.
     *
     * @return The Accept completion handler.
     */

    protected AsynchronousAcceptHandler handler() {
        return this.acceptHandler;
    }

    /**
     * Invokes the completion handler with the completion status. Called by
     * subclasses on Accept completion.
     *
     * @param completionStatus The acceptCompletionStatus to send to the completion
     *                         handler.
     */
    protected void invokeHandler(AcceptCompletionStatus completionStatus) {

        // If the accept completed successfully, break out a variety of addressing
        // info that should be cached within the channel instance.
        if (completionStatus.result() == IOCompletionStatus.Result.SUCCESS) {
            // This cast assumes every accepted channel is an AbstractAsyncIOChannel. Addresses are
            // cached only on success, and before the handler runs, so the handler can read them.
            AbstractAsyncIOChannel clientChan = (AbstractAsyncIOChannel) completionStatus.channel();
            clientChan.cacheLocalAndRemoteAddresses();
        }

        // The flag is cleared before the handler is called, so the handler can call initiateAccept
        // again without the "already pending" error.
        channel().setAcceptPending(false);

        // The handler's exceptions are logged and swallowed so they never reach the thread that
        // completed the accept.
        try {
            handler().acceptCompleted(completionStatus);
        }
        catch (Exception e) {
            LOGGER.error("Error occurred while invoking accept handler : " + e.getMessage(), e);
        }
    }
}
