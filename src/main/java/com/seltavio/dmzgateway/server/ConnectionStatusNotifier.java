/*
 * Declares the callback through which pending, established and closed connection events are
 * reported per remote address.
 */
package com.seltavio.dmzgateway.server;

import java.net.InetSocketAddress;

public interface ConnectionStatusNotifier {
    void emitStatusChangeNotification(InetSocketAddress remoteAddress, ConnectionStatus status);

    enum ConnectionStatus {
        PENDING, ESTABLISHED, CLOSED
    }

}
