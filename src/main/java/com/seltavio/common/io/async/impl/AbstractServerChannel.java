package com.seltavio.common.io.async.impl;

import com.seltavio.common.io.async.AsynchronousAcceptHandler;
import com.seltavio.common.io.async.AsynchronousServerChannel;

/**
 * Implements the specifics for asynchronous I/O server channels. Works in concert with
 * the async I/O runnable implementation to provide a complete asynchronous I/O capability.
 */
public abstract class AbstractServerChannel extends AsynchronousServerChannel {

    private static final String ACCEPT_PENDING_ERROR = "An Accept request is already pending.";
    private boolean acceptPending;


    /**
     * {@inheritDoc}
     */
    @Override
    public final void initiateAccept(AsynchronousAcceptHandler acceptHandler) {

        synchronized (this) {
            // A second concurrent accept is rejected with an exception, unlike reads, which return
            // silently.
            if (isAcceptPending()) {
                throw new IllegalStateException(ACCEPT_PENDING_ERROR);
            }
            // If executeAccept throws, the flag stays false, so a retry is allowed.
            executeAccept(acceptHandler);
            setAcceptPending(true);
        }
    }

    /**
     * Executes the user-specified Accept with the provided handler.
     *
     * @param acceptHandler The completion handler implementation that will be invoked
     *                      when the Accept completes.
     */
    protected abstract void executeAccept(AsynchronousAcceptHandler acceptHandler);

    /**
     * Indicates whether we have an outstanding Accept pending.
     *
     * @return True if Accept is pending, false otherwise.
     */
    protected boolean isAcceptPending() {
        return this.acceptPending;
    }

     /**
     * Sets the flag indicating whether an Accept is pending.
     *
     * @param isPending Accept pending flag.
     */
    public void setAcceptPending(boolean isPending) {
        // Uses the same monitor as initiateAccept, so a completion clearing the flag waits until
        // initiateAccept has returned.
        synchronized(this) {
             this.acceptPending = isPending;
        }
    }
}
