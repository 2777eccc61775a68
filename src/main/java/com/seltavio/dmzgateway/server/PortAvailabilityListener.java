package com.seltavio.dmzgateway.server;

import java.net.InetSocketAddress;

/**
 * Implemented by classes that want to be notified when a particular port is made
 * available.
 */
public interface PortAvailabilityListener {
   /**
    * Notifies this instance that a port has now become available for use.
    *
    * @param address The address / port now available for use.
    */
   void portAvailable(InetSocketAddress address);
}
