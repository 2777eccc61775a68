/*
 * Common view of the IPv4 and extended passive-mode requests, so handlers can read either one.
 */
package com.seltavio.dmzgateway.server.mx.messages;

import java.net.InetAddress;

public interface InitiatePassiveModeMessageIfc {
    InetAddress remoteAddress();
    boolean isPortRangeSpecified();
    int fromPort();
    int toPort();
}
