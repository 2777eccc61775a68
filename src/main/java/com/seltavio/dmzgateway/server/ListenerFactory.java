package com.seltavio.dmzgateway.server;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Each call creates a separate Listener, which the caller then starts and stops itself.
 */
public interface ListenerFactory {

    /**
     * Creates a new listener for the given local address and port.
     *
     * @param localAddrs local address for the listener to bind to.
     * @param localPort  local port of the internal-side address.
     * @return a new listener.
     * @throws java.io.IOException if the listener cannot be created.
     */
    public Listener createListener(InetAddress localAddrs, int localPort) throws IOException;
}
