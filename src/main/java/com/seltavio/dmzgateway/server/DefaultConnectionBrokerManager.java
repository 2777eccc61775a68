/*
 * Keeps a map from numeric broker ID to broker, and every method guards it with the map's own
 * monitor. registerBroker hands out IDs from a counter. deregisterBroker and brokerFromId remove
 * and look up entries by ID. stopAllBrokers stops every registered broker and empties the map.
 */
package com.seltavio.dmzgateway.server;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultConnectionBrokerManager implements ConnectionBrokerManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultConnectionBrokerManager.class);
    private final Map<Long, ConnectionBroker> brokerMap = new HashMap<>();
    private long nextConnectionIdCounter;

    public DefaultConnectionBrokerManager() {
        super();
    }

    public long registerBroker(ConnectionBroker broker) {
        final long brokerId;
        synchronized (brokerMap) {
            // IDs count up from 0; when the counter reaches Long.MAX_VALUE it restarts at 0, so
            // the IDs handed out run from 0 to Long.MAX_VALUE - 1.
            if (nextConnectionIdCounter == Long.MAX_VALUE) {
                nextConnectionIdCounter = 0;
            }
            brokerId = nextConnectionIdCounter++;

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Registering broker " + brokerId);
            }

            brokerMap.put(brokerId, broker);
        }

        return brokerId;
    }

    public void deregisterBroker(long brokerId) {
        synchronized (brokerMap) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Deregistering broker " + brokerId);
            }
            brokerMap.remove(brokerId);
        }
    }

    public void stopAllBrokers() {
        synchronized (brokerMap) {
            final Collection<ConnectionBroker> brokerCollection = brokerMap.values();
            for (final ConnectionBroker broker : brokerCollection) {
                LOGGER.debug("Stopping broker " + broker.brokerId());
                broker.stop();
            }
            // The map is cleared once after the loop, not per broker, so a single pass stops every
            // broker registered at that time.
            brokerMap.clear();
        }
    }

    public ConnectionBroker brokerFromId(long brokerId) {
        synchronized (brokerMap) {
            // Returns null for an ID that was never registered or has already been removed.
            return brokerMap.get(brokerId);
        }
    }

}
