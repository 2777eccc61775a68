package com.seltavio.dmzgateway.server;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p/>
 * Manages reservation and release of ports.
 * <p/>
 * This class does <strong>NOT</strong> support requests for usage of the wildcard IP address (0.0.0.0) and will never
 * be able to notify listeners on a released port that the wildcard IP address will be up for grabs.
 */
public class PortAssignmentManager {
  private static final String NULL_ADDRESS_MESSAGE = "Address specified is null.";
  private static final String NULL_LISTENER_MESSAGE = "Listener specified is null.";

  private final static Logger LOGGER = LoggerFactory.getLogger(PortAssignmentManager.class);

  /**
   * Once false it is never set back to true. After that, reservePort always returns false, and
   * release and listener removal are ignored.
   */
  private boolean isRunning = true;

  /**
   * Holds one PortAvailabilityManager per address/port pair and is guarded by this.
   */
  private final Map<InetSocketAddress, PortAvailabilityManager> portMap =
          new HashMap<InetSocketAddress, PortAvailabilityManager>();

  /**
   * Constructs an instance with no reserved ports.
   */
  public PortAssignmentManager() {
    super();
  }

  /**
   * Reserve the specified IP address and port combination. If the specified address has been
   * previously reserved, the listener that is specified is put in a FIFO queue which is notified when the port reservation for
   * that address has been released.
   *
   * @param address  The address to reserve. Cannot be <code>null</code>, but can be the wildcard (0.0.0.0)
   *                 address.
   * @param port     The port to reserve.
   * @param listener The listener to use for notification when the port reservation is released, cannot be <code>null</code>.
   * @return <code>true</code> if the address port combination isn't already reserved. <code>false</code>
   * if the address port combination already exists
   */
  public boolean reservePort(final InetAddress address, final int port,
                             final PortAvailabilityListener listener) {
    if (address == null)
      throw new IllegalArgumentException(NULL_ADDRESS_MESSAGE);
    // The InetSocketAddress constructor throws IllegalArgumentException for a port outside 0 to
    // 65535.
    return reservePort(new InetSocketAddress(address, port), listener);
  }

  public boolean reservePort(final InetSocketAddress address, final PortAvailabilityListener listener) {
    checkIPAddressAndListenerParms(address, listener);
    LOGGER.debug("Reserving port: " + address);
    synchronized (this) {
      if (!isRunning) {
        LOGGER.debug(toString() + " has been shut down, skipping port reservation.");
        return false;
      } else {
        PortAvailabilityManager pam = portMap.get(address);

        if (pam == null) {
          LOGGER.debug("Creating new PortAvailabilityManager for address: " + address);
          pam = new PortAvailabilityManager(address);
          portMap.put(address, pam);
        }

        // A false result means the listener has been queued and will be called when this address
        // is released. Calling twice with the same listener queues it twice.
        return pam.reservePort(listener);
      }
    }
  }

  public void releasePort(final InetAddress address, final int port) {
    if (address == null)
      throw new IllegalArgumentException(NULL_ADDRESS_MESSAGE);
    releasePort(new InetSocketAddress(address, port));
  }

  // TODO: It would be nice to get a RuntimeException thrown if the port isn't already reserved
  public void releasePort(final InetSocketAddress address) {
    if (address == null)
      throw new IllegalArgumentException(NULL_ADDRESS_MESSAGE);
    LOGGER.debug("Releasing port: " + address);

    synchronized (this) {
      if (!isRunning) {
        LOGGER.debug(toString() + " has been shut down, skipping port release.");
      } else {
        final PortAvailabilityManager pam = portMap.get(address);

        // The entry is removed before notifying. A reservation made by a notified listener
        // therefore finds no manager, creates a fresh one and succeeds. Releasing an address that
        // was never reserved does nothing.
        if (pam != null) {
          portMap.remove(address);
          pam.releasePort();
        }
      }
    }
  }

  public void removePortAvailabilityListener(final InetAddress address, final int port,
                                             final PortAvailabilityListener listener) {
    if (address == null)
      throw new IllegalArgumentException(NULL_ADDRESS_MESSAGE);

    removePortAvailabilityListener(new InetSocketAddress(address, port), listener);
  }

  public void removePortAvailabilityListener(final InetSocketAddress address,
                                             final PortAvailabilityListener listener) {
    checkIPAddressAndListenerParms(address, listener);

    LOGGER.debug("Removing PortAvailabilityListener \"" + listener + "\" for address \"" + address + "\"");

    synchronized (this) {
      if (!isRunning) {
        LOGGER.debug(toString() + " has been shut down, skipping removal of PortAvailabilityListener.");
      } else {
        final PortAvailabilityManager pam = portMap.get(address);

        if (pam != null)
          pam.removeAvailabilityListener(listener);
      }
    }
  }

  public void shutdown() {
    synchronized (this) {
      if (!isRunning) {
        return;
      }

      LOGGER.debug(toString() + " shutting down.");

      isRunning = false;

      // Queued listeners are discarded here without being notified.
      portMap.clear();
    }
  }

  protected void checkIPAddressAndListenerParms(final InetSocketAddress address,
                                                final PortAvailabilityListener listener) {
    if (address == null) {
      throw new IllegalArgumentException(NULL_ADDRESS_MESSAGE);
    }

    if (listener == null) {
      throw new IllegalArgumentException(NULL_LISTENER_MESSAGE);
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }

  private static class PortAvailabilityManager {
    private final InetSocketAddress address;
    /**
     * Created on the first rejected reservation and stays null if none is ever rejected.
     */
    private Queue<PortAvailabilityListener> listenerQueue = null;
    private boolean portReserved = false;

    public PortAvailabilityManager(final InetSocketAddress address) {
      this.address = address;
    }

    public boolean reservePort(final PortAvailabilityListener listener) {
      final boolean result = !portReserved;

      if (result) {
        LOGGER.debug(toString() + ": Reserved port for listener: " + listener);
        portReserved = true;
      } else {
        LOGGER.debug(toString() + ": Port is already in use, queueing listener: " + listener);
        getListenerQueue().add(listener);
      }

      return result;
    }

    public void releasePort() {
      LOGGER.debug(toString() + ": Releasing port.");
      portReserved = false;
      // The queue itself, not a copy, is handed to the notifier thread.
      notifyPortAvailabilityListeners(listenerQueue, address);
    }

    public void removeAvailabilityListener(final PortAvailabilityListener listener) {
      LOGGER.debug(toString() + ": Removing listener: " + listener);
      synchronized (this) {
        if (listenerQueue != null) {
          listenerQueue.remove(listener);
        }
      }
    }

    private Queue<PortAvailabilityListener> getListenerQueue() {
      synchronized (this) {
        if (listenerQueue == null) {
          listenerQueue = new LinkedList<PortAvailabilityListener>();
        }
      }

      return listenerQueue;
    }

    private void notifyPortAvailabilityListeners(final Queue<PortAvailabilityListener> listenerQueue,
                                                 final InetSocketAddress address) {
      // With no queued listeners, no thread is started.
      if ((listenerQueue == null) || (listenerQueue.size() == 0)) {
        LOGGER.debug(toString() + ": There are no port availability listeners in the queue, skipping notification.");
      } else if (address == null) {
        return;
      } else {
        // Each release with waiting listeners gets its own thread. The callbacks therefore run
        // outside PortAssignmentManager's lock, and releasePort returns before they run.
        final Thread t =
                new Thread(new PortAvailabilityNotifierRunnable(listenerQueue, address),
                        "PortAssignmentManager.PortAvailabilityNotifierRunnable");
        t.start();
      }
    }

    @Override
    public String toString() {
      return getClass().getSimpleName() + "(" + address + ")";
    }

    private static class PortAvailabilityNotifierRunnable implements Runnable {
      private final Queue<PortAvailabilityListener> listenerQueue;

      private final InetSocketAddress address;

      public PortAvailabilityNotifierRunnable(final Queue<PortAvailabilityListener> listenerQueue,
                                              final InetSocketAddress address) {
        this.listenerQueue = listenerQueue;
        this.address = address;
      }

      @Override
      public String toString() {
        return getClass().getSimpleName() + "(" + address + ")";
      }

      public void run() {
        LOGGER.debug(toString() + ": BEGIN: Notifying listeners.");
        // Each listener is polled off the queue before it is called, so it is notified once per
        // queued entry and in FIFO order.
        PortAvailabilityListener listener = listenerQueue.poll();
        while (listener != null) {
          LOGGER.debug(toString() + ": Notifying listener: " + listener);
          listener.portAvailable(address);
          listener = listenerQueue.poll();
        }
        LOGGER.debug(toString() + ": END: Notifying listeners.");
      }
    }

  }
}
