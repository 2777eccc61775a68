/*
 * Counts pending and established connections per remote socket address, using status events
 * reported through ConnectionStatusNotifier. When an ESTABLISHED event brings an address's pending
 * count to zero or below, registered listeners are told that all of that address's pending
 * connections are up. Counter updates are guarded by the instance lock and the listener list by
 * its own lock. Listeners are called while both locks are held, always taken in that order.
 */
package com.seltavio.dmzgateway.server;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionStatusMonitor implements ConnectionStatusNotifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionStatusMonitor.class);

    /**
     * The map is keyed by InetSocketAddress, which includes the port, so one host reached on two
     * ports gets two separate entries.
     */
    private final Map<InetSocketAddress, ConnectionStatistics> connectionStatisticsMap = new HashMap<InetSocketAddress, ConnectionStatistics>();
    private final List<ConnectionStatusChangeListener> changeListenerList = new LinkedList<ConnectionStatusChangeListener>();

    /**
     * One timestamp is shared across all addresses, so the logged elapsed time runs from the most
     * recent PENDING event for any address.
     */
    private long pendingConnectionStart; // time of the latest pending connection; used for debug timing in milliseconds

    /**
     * Adding a listener already in the list, by equals, leaves the list unchanged.
     */
    public void addConnectionStatusChangeListener(ConnectionStatusChangeListener listener) {
        synchronized (changeListenerList) {
            if (!changeListenerList.contains(listener)) {
                changeListenerList.add(listener);
            }
        }
    }

    public void removeConnectionStatusChangeListener(ConnectionStatusChangeListener listener) {
        synchronized (changeListenerList) {
            changeListenerList.remove(listener);
        }
    }

    /**
     * Accessor for the number of active established connections for the specified destination host. The method locks the instance when it retrieves the count using a
     * synchronized block.
     *
     * @param remoteAddress destination address
     * @return number of active connections for the specified host
     */
    public int getActiveConnectionCount(InetSocketAddress remoteAddress) {
        int count;
        synchronized (this) {
            count = 0;
            // An address with no entry, or one already removed after its last close, reports 0.
            final ConnectionStatistics connectionInfo = connectionStatisticsMap.get(remoteAddress);
            if (connectionInfo != null) {
                count = connectionInfo.activeConnectionCount();
            }
        }

        return count;
    }

    /**
     * {@inheritDoc} The method locks the instance when checking and/or updating connection status statistics using a synchronized block.
     */
    @Override
    public void emitStatusChangeNotification(InetSocketAddress remoteAddress, ConnectionStatus status) {
        synchronized (this) {
            ConnectionStatistics connection = connectionStatisticsMap.get(remoteAddress);
            if (connection == null) {
                connection = new ConnectionStatistics();
                connectionStatisticsMap.put(remoteAddress, connection);
            }

            // Example: PENDING, PENDING gives pending 2. The first ESTABLISHED gives active 1 and
            // pending 1, so no event fires. The second gives active 2 and pending 0, and listeners
            // fire. An ESTABLISHED with no prior PENDING drives pending to -1 and also fires.
            switch (status) {
                case PENDING:
                    pendingConnectionStart = System.currentTimeMillis();
                    connection.recordPendingConnection();
                    break;
                case ESTABLISHED:
                    connection.recordEstablishedConnection();
                    if (connection.pendingConnectionCount() <= 0) {
                        if (LOGGER.isDebugEnabled()) {
                            long elapsed = System.currentTimeMillis() - pendingConnectionStart;
                            LOGGER.debug("Connection fully established; elapsed time in milliseconds = " + elapsed);
                        }
                        fireAllPendingConnectionsEstablishedEvent(remoteAddress);
                    }
                    break;
                case CLOSED:
                    connection.recordClosedConnection();
                    // An entry is dropped only when both counts are exactly zero, so an entry
                    // whose count went negative stays in the map.
                    if (connection.activeConnectionCount() == 0 && connection.pendingConnectionCount() == 0) {
                        connectionStatisticsMap.remove(remoteAddress);
                    }
                    break;
            }
        }
    }

    protected void fireAllPendingConnectionsEstablishedEvent(InetSocketAddress remoteAddress) {
        // This runs inside the caller's instance lock, so a listener that calls back into this
        // monitor on another thread and waits for it can block.
        synchronized (changeListenerList) {
            for (ConnectionStatusChangeListener changeListener : changeListenerList) {
                changeListener.onAllPendingConnectionsEstablished(remoteAddress);
            }
        }
    }

    /**
     * Neither counter has a floor, so unmatched events move it below zero.
     */
    private static class ConnectionStatistics {
        private int pendingConnectionCount;
        private int connectionCount;

        public void recordPendingConnection() {
            pendingConnectionCount++;
        }

        public void recordEstablishedConnection() {
            connectionCount++;
            pendingConnectionCount--;
        }

        public void recordClosedConnection() {
            connectionCount--;
        }

        public int activeConnectionCount() {
            return connectionCount;
        }

        public int pendingConnectionCount() {
            return pendingConnectionCount;
        }
    }

    public interface ConnectionStatusChangeListener {
        void onAllPendingConnectionsEstablished(InetSocketAddress remoteAddress);
    }
}
