/*
 * Common view of the IPv4 and extended active-mode requests, so handlers can read either one
 * without knowing which arrived.
 */
package com.seltavio.dmzgateway.server.mx.messages;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public interface InitiateActiveModeMessageIfc {
    InetSocketAddress remoteAddress();
    boolean isLocalPortSpecified();
    boolean isLocalIPSpecified();
    int localPort();
    InetAddress localIPAddress();
}
