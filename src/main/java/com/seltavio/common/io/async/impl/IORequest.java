package com.seltavio.common.io.async.impl;

import com.seltavio.common.io.async.AsynchronousChannel;

/**
 * Interface for a request that may be submitted to the dispatcher.
 *
 */
public interface IORequest
{
    /**
     * Submits the request.
     */
    void submit();

    /**
     * Returns the channel associated with this request.
     */
    AsynchronousChannel channel();
}
