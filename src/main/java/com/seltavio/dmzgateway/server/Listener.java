package com.seltavio.dmzgateway.server;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Lifecycle is start then stop, and both may throw IOException. listenAddress gives the
 * client-side address for connecting.
 */
public interface Listener {

    /**
     * Start the listener and begin processing connections.
     *
     * @throws IOException if a connection error occurs.
     */
    public void start() throws IOException;

    /**
     * Stop the listener and stop connection processing.
     *
     * @throws IOException if an error occurs shutting down this listener
     */
    public void stop() throws IOException;

    /**
     * Retrieves the listen address to use to open a socket connection to this
     * listener.
     *
     * @return the client-side listen address.
     */
    public InetSocketAddress listenAddress();
}
