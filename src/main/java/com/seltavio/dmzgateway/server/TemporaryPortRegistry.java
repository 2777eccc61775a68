package com.seltavio.dmzgateway.server;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class maintains temporary use of port numbers for a set of IP addresses. This can be used anywhere
 * an ephemeral port is required.
 */
public class TemporaryPortRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(TemporaryPortRegistry.class);
    /**
     * Static member defining that "no port" was return from the reservePort function.
     */
    public static final int INVALID_PORT_NUMBER = -1;

    /**
     * A class used to signal other threads when a port becomes available in a space that is relevant for a given IP address and
     * specific port range.
     */
    static private class PendingPortRequest {
        /**
         * Inclusive port range that this request will accept.
         */
        private final int minPortNumber;
        private final int maxPortNumber;
        private final ReentrantLock lock;
        private final Condition portAvailable;
        /**
         * -1 means no port has been handed over yet.
         */
        private int port;

        public PendingPortRequest(final int minPortNumber, final int maxPortNumber) {
            this.minPortNumber = minPortNumber;
            this.maxPortNumber = maxPortNumber;
            this.lock = new ReentrantLock();
            this.portAvailable = lock.newCondition();
            port = INVALID_PORT_NUMBER;
        }

        /**
         * Assigns a port to this PendingPortRequest if the port specified is within range of port request.  If the
         * port specified is assigned, then the port will be signaled to any threads waiting for the port.
         *
         * @param assignPort the port to assign to this pending port request.
         * @return true if the port is assigned.
         */
        public boolean assignPort(final int assignPort) {
            // A port outside the range is refused, so releasePort can offer it to the next pending
            // request instead.
            boolean result = (assignPort >= minPortNumber) && (assignPort <= maxPortNumber);

            if (result) {
                lock.lock();

                try {
                    this.port = assignPort;
                    portAvailable.signal();
                } finally {
                    lock.unlock();
                }
            }

            return result;
        }

        /**
         * Sleeps the calling thread with interruption for timeout specified.  If an interruption or signal occurs,
         * the value of the <b>port</b> field will be returned.
         *
         * @param timeout the maximum wait time for a port.
         * @param timeUnit the units that timeout represents.
         * @return the port assigned to this <b>PendingPortRequest</b> if assigned; otherwise return the default port.
         * @throws InterruptedException if an interruption or a cancel signal occurs.
         */
        @SuppressWarnings({"RedundantThrows"})
        public int waitForAvailablePort(final long timeout, final TimeUnit timeUnit) throws InterruptedException {

            int returnPort = INVALID_PORT_NUMBER;
            lock.lockInterruptibly();
            try {
                // Re-checks after each wake-up, so a wake-up without an assigned port waits again.
                // A timeout leaves the loop with -1.
                while (port == INVALID_PORT_NUMBER) {
                    if (portAvailable.await(timeout, timeUnit)) {
                        returnPort = this.port;
                    } else {
                        break;
                    }
                }
                // A port may have been assigned before this thread started waiting.
                returnPort = this.port;

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("waitForAvailablePort : returned from wait, return port = " + returnPort);
                }
            } catch (InterruptedException e) {
                // Passes the signal on before rethrowing, so a signal taken by this thread is not
                // lost to another waiter on the same condition.
                portAvailable.signal();
                throw e;
            } finally {
                lock.unlock();
            }

            return returnPort;
        }
    }

    // Maintains a list of allocated port numbers for each IP address.
    private final Map<InetAddress, Set<Integer>> portMap;

    //  Maintains a PendingPortRequest for (usually) a specific InetAddress for a request
    //  for a port in this TemporaryPortRegistry between the specific port range, when
    //  there are no ports left to allocate.  These PendingPortRequests are only used
    //  in reservePort and releasePort functions.
    private final Map<InetAddress, List<PendingPortRequest>> pendingRequestMap;

    /**
     * Creates a <b>TemporaryPortRegistry</b> object.
     */
    public TemporaryPortRegistry() {
        this.portMap = new HashMap<InetAddress, Set<Integer>>();
        this.pendingRequestMap = new HashMap<InetAddress, List<PendingPortRequest>>();
    }

    /**
     * Reserves a port between minPort and maxPort inclusive for the specified IP address waiting timeout milliseconds.
     *
     * @param address the InetAddress to request and reserve a port.
     * @param minPort the minimum valid port for which to search.
     * @param maxPort the maximum valid port for which to search.
     * @param timeout the number of milliseconds to wait for a port to become available.
     * @return an int which represents the reserved port for the specified IP <b>address</b> between minPort and maxPort inclusive
     *         or INVALID_PORT_NUMBER if a port is not available and the return of this method timed out.
     * @throws InterruptedException if the operation is interrupted in any way.
     */
    public int reservePort(final InetAddress address, final int minPort, final int maxPort, final long timeout) throws InterruptedException {
        return reservePort(address, minPort, maxPort, timeout, TimeUnit.MILLISECONDS);
    }

    /**
     * Reserves a port between minPort and maxPort inclusive for the specified IP address waiting timeout units.
     *
     * @param address the InetAddress to request and reserve a port.
     * @param minPort the minimum valid port for which to search.
     * @param maxPort the maximum valid port for which to search.
     * @param timeout the amount of time specified by TimeUnit units to wait for a port to become available.
     * @param units   the units that are used to specify timeout.
     * @return an int which represents the reserved port for the specified IP <b>address</b> between minPort and maxPort inclusive
     *         or INVALID_PORT_NUMBER if a port is not available and the return of this method timed out.
     * @throws InterruptedException if the operation is interrupted in any way.
     */
    public int reservePort(final InetAddress address, final int minPort, final int maxPort, final long timeout, final TimeUnit units)
            throws InterruptedException {

        // The free-port search and the pending-request registration happen under the same portMap
        // lock, so a release cannot slip between them unnoticed. A timeout of 0 or less returns -1
        // at once instead of waiting.
        int port = INVALID_PORT_NUMBER;

        checkReservePortParms(address, minPort, maxPort);

        PendingPortRequest request = null;
        synchronized (portMap) {
            port = getAvailablePort(address, minPort, maxPort);

            if ((port == INVALID_PORT_NUMBER) && timeout > 0) {
                // Need to wait for a port to become available.
                request = generatePendingPortRequest(address, minPort, maxPort);
            }
        }

        // Wait for a released port within the requested range.
        if (request != null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("No available port in the range " + minPort + "-" + maxPort + " for IP Address " + address +
                        "; waiting " + timeout + " " + units);
            }

            // Waits outside the portMap lock, because releasePort needs that lock to hand a port
            // over.
            try {
                port = request.waitForAvailablePort(timeout, units);
            } catch (InterruptedException e) {
                // A port handed over before the interruption never reaches the caller, so it is
                // released again.
                if (!removePendingPortRequest(address, request)) {
                    releasePort(address, request.port);
                }
                throw e;
            }

            // On timeout the request is removed, so a later release is not handed to a caller that
            // has stopped waiting. If it was already removed, a port was handed over and is taken.
            if ((port == INVALID_PORT_NUMBER) && !removePendingPortRequest(address, request)) {
                port = request.port;
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("reservePort returned port " + port + " for IP address " + address);
        }

        return port;
    }

    /**
     * Throws IllegalArgumentException for a null address, a negative bound, or a minimum above the
     * maximum. Equal bounds are allowed.
     */
    protected void checkReservePortParms(final InetAddress address, final int minPort, final int maxPort) {
        if (address == null) {
            throw new IllegalArgumentException("Address specified is null.");
        }

        if (minPort < 0) {
            throw new IllegalArgumentException("minium port < 0");
        }

        if (maxPort < 0) {
            throw new IllegalArgumentException("maximum port < 0");
        }

        if (minPort > maxPort) {
            throw new IllegalArgumentException("minium port number should be <= maximum port number");
        }
    }

    /**
     * Releases the <b>port</b> for the specified <b>address</b>.  This will notify various threads which may be waiting for
     * the specified port.
     *
     * @param address the InetAddress to release the specified port
     * @param port    the port which is no longer in use
     */
    public void releasePort(final InetAddress address, final int port) {
        if (address == null) {
            throw new IllegalArgumentException("Address specified is null.");
        }

        synchronized (portMap) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Port " + port + " released for IP address " + address);
            }

            // If a waiting request takes the port, it stays in the address's set, because
            // ownership passes straight to that waiter. Otherwise it is freed. Releasing a port
            // that was never reserved changes nothing.
            if (!checkForPendingPortRequest(address, port)) {
                Set<Integer> portSet = getPortSetForAddress(address);
                portSet.remove(port);
            }
        }
    }

    /**
     * Adds a <b>PendingPortRequest</b> object for the specified <b>address</b> between minPortInclusive and maxPortInclusive.
     * NOTE: This method is not synchronized on any lock; the caller is responsible for ensuring exclusivity.
     *
     * @param address          the address for this request.
     * @param minPortInclusive the minimum port for the specified InetAddress address
     * @param maxPortInclusive the maximum port for the specified InetAddress address
     * @return a new PendingPortRequest
     */
    protected PendingPortRequest generatePendingPortRequest(final InetAddress address, final int minPortInclusive, final int maxPortInclusive) {
        // reservePort calls this while holding the portMap lock.
        PendingPortRequest request = new PendingPortRequest(minPortInclusive, maxPortInclusive);

        List<PendingPortRequest> requestList = pendingRequestMap.get(address);

        if (requestList == null) {
            requestList = new ArrayList<PendingPortRequest>();
            pendingRequestMap.put(address, requestList);
        }
        requestList.add(request);

        return request;
    }

    /**
     * Helper function to check for a PendingPortRequest when the specified <b>port</b> becomes available for the specified
     * <b>address</b>.
     * NOTE: This method is not synchronized on any lock; the caller is responsible for ensuring exclusivity.
     *
     * @param address the address to check for pending port requests.
     * @param port    the port that is now available.
     * @return true if this port was assigned to that of a PendingPortRequest.
     */
    protected boolean checkForPendingPortRequest(final InetAddress address, final int port) {
        List<PendingPortRequest> requestList;
        boolean result = false;

        requestList = pendingRequestMap.get(address);

        if (requestList != null) {
            int size = requestList.size();

            // Requests are checked in the order they were added, and the first whose range covers
            // the port gets it. Breaking right after remove(i) means the shifted indexes are never
            // used.
            for (int i = 0; i < size; i++) {
                if (requestList.get(i).assignPort(port)) {
                    requestList.remove(i);
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Helper function for removing a PendingPortRequest for timeout by the specified <b>address</b>.
     *
     * @param address the InetAddress in which this PendingPortRequest resides.
     * @param request the PendingPortRequest to remove from the pending port request list
     *                for the <b>address</b>.
     * @return false if the request was already removed, as releasePort does when it hands a port over.
     */
    protected boolean removePendingPortRequest(final InetAddress address, final PendingPortRequest request) {
        // Removes by identity.
        synchronized (portMap) {
            List<PendingPortRequest> requestList = pendingRequestMap.get(address);

            return (requestList != null) && requestList.remove(request);
        }
    }


    /**
     * Finds and allocates a port number between minPortInclusive and maxPortInclusive for the specified address.
     *
     * @param address          the IP address for which to search for.
     * @param minPortInclusive the minimum value for the search for an available port for the specified address.
     * @param maxPortInclusive the maximum value for the search for an available port for the specified address.
     * @return an int if an available port is found for the specified address and within the specified port range limits;
     *         or INVALID_PORT_NUMBER if a port is not available or free for the specified address at the time of the search.
     */
    protected int getAvailablePort(final InetAddress address, final int minPortInclusive, final int maxPortInclusive) {
        // Callers must hold the portMap lock, because portMap and its sets are unsynchronized
        // collections. The lock is reentrant, so the nested block below is allowed.
        int port = INVALID_PORT_NUMBER;
        Set<Integer> portSet = getPortSetForAddress(address);
        int startingOffset = 0;

        if (maxPortInclusive - minPortInclusive > 0) {
            // A random start spreads allocations across the range. nextInt gives 0 through
            // max-min-1, and equal bounds always start at min.
            startingOffset = new Random().nextInt(maxPortInclusive - minPortInclusive);
        }

        synchronized (portMap) {
            int current;
            int offset;

            for (current = minPortInclusive; current <= maxPortInclusive; current++) {
                offset = current + startingOffset;

                if (offset > maxPortInclusive) {
                    // Wraps back to the start of the range. Example: min 5000, max 5009, start
                    // offset 3 tries 5003 through 5009, then 5010 becomes 5000 + 5010 % 5010 =
                    // 5000, and 5011 becomes 5001, then 5002. Each port in the range is tried
                    // exactly once.
                    offset = minPortInclusive + (offset % (maxPortInclusive + 1));
                }

                if (!portSet.contains(offset)) {
                    port = offset;
                    portSet.add(port);
                    break;
                }
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getAvailablePort returned port " + port + " for IP address " + address);
        }

        return port;
    }

    /**
     * Gets the port Set for a specified IP address.  Creates the Set for the IP address
     * if it does not exist.
     *
     * @param address the IP address for which to retrieve the port Set.
     * @return a Set of port numbers associated with the specified address.
     */
    protected Set<Integer> getPortSetForAddress(final InetAddress address) {
        // Creates an empty set on first lookup, so every address that has been looked up keeps an
        // entry in portMap. Callers must hold the portMap lock.
        Set<Integer> portSet = portMap.get(address);

        if (portSet == null) {
            portSet = new HashSet<Integer>();
            portMap.put(address, portSet);
        }

        return portSet;
    }
}
