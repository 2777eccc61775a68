/*
 * Keeps one status record for each pair of configured IP address and port, and starts or stops a
 * listener for each record through the listener factory and the port assignment manager. Public
 * operations take the manager's monitor and suspend status notifications. They then walk the
 * affected address and port pairs and resume notifications, so changes made inside a batch are
 * applied but never reported to observers. An address that another owner already holds waits for a
 * portAvailable callback. A listener that fails to bind is retried by a timer task that is
 * scheduled with a one-second interval while the bind error count is above zero.
 */
package com.seltavio.dmzgateway.server;

import com.seltavio.common.util.GlobalTimer;
import com.seltavio.dmzgateway.common.status.ListenerState;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Coordinates a set of Listener objects that listen for incoming connections issued from clients.
 */
public class ListenerManager implements PortAvailabilityListener
{
    private final static Logger LOGGER = LoggerFactory.getLogger(ListenerManager.class);
    /**
     * A sorted set, so ports are always processed in ascending order; with listenIPs it defines
     * the keys of listenerStateMap, one per address and port pair, until a CLOSED stop removes
     * them.
     */
    private final Set<Integer> listenPorts;
    private final List<InetAddress> listenIPs;
    private final ListenerFactory listenerFactory;
    private final PortAssignmentManager portAssignmentManager;
    /**
     * Lookups here can return null after a record was closed and removed; startListener and
     * stopListener ignore null records.
     */
    private final Map<InetSocketAddress, ManagedListenerState> listenerStateMap = new HashMap<InetSocketAddress, ManagedListenerState>();
    /**
     * Guarded by its own monitor, which also guards statusUpdatesSuspended, so observers can be
     * added or removed without taking the manager's monitor.
     */
    private final List<ListenerStatusChangeListener> stateChangeListeners = new LinkedList<ListenerStatusChangeListener>();
    /**
     * Non-null only while the retry timer is scheduled; decrementBindErrorCount only counts down
     * while it is set.
     */
    private ListenRetryTask listenRetryTask;
    private static final long LISTEN_RETRY_INTERVAL_IN_MILLISECONDS = 1000;
    /**
     * Set only after startAllListeners finishes; setPorts and setListenIPs start new pairs only
     * when it is true, and stopAllListeners and close do nothing while it is false.
     */
    private boolean listeningStarted;
    private boolean statusUpdatesSuspended;
    /**
     * The step from 0 to 1 starts the retry timer and reaching 0 again stops it; stopRetryTimer
     * also resets it to zero.
     */
    private int bindErrorCount;

    /**
     * The ListenerStateChangeListener interface should be implemented by classes wishing to listen for state change
     * events indicating that a listener's state has changed.
     */
    public interface ListenerStatusChangeListener
    {
        /**
         * Called only when the status really changes and notifications are not suspended, on the
         * thread that changed it and while that thread holds the observer list's monitor.
         */
        void statusChanged(InetSocketAddress address, ListenerState.Status oldStatus, ListenerState.Status newStatus);
    }

    /**
     * Creates a ListenerManager instance for the given set of IP addresses and ports.
     *
     * @param ips                   The set of IP addresses on which listeners should be started.
     * @param ports                 The set of ports on which listeners should be started.
     * @param listenerFactory       The factory used to create Listener objects.
     * @param portAssignmentManager The manager used to reserve and release listen addresses.
     */
    ListenerManager(Collection<InetAddress> ips, Set<Integer> ports, ListenerFactory listenerFactory,
        PortAssignmentManager portAssignmentManager)
    {
        // The inputs are copied into the manager's own collections, which must be filled before
        // initializeStateObjects reads them.
        listenIPs = new LinkedList<InetAddress>(ips);
        listenPorts = new TreeSet<Integer>(ports);
        this.listenerFactory = listenerFactory;
        this.portAssignmentManager = portAssignmentManager;
        initializeStateObjects();
    }

    /**
     * Starts all registered Listener objects.
     *
     * @throws IOException
     */
    public void startAllListeners() throws IOException
    {
        synchronized (this)
        {
            suspendStatusUpdates();
            for (Integer listenPort : listenPorts)
            {
                // Starts a listener on every configured address for this port; records that are
                // already ACTIVE are left as they are.
                startListeners(listenPort);
            }
            resumeStatusUpdates();
            listeningStarted = true;
        }
    }

    /**
     * Stops all registered listeners.
     */
    public void stopAllListeners()
    {
        synchronized (this)
        {
            if (listeningStarted)
            {
                // Stopping the timer first clears the task and resets bindErrorCount to zero, so
                // the decrement stopListener makes for bind-failed records is skipped instead of
                // driving the count below zero.
                stopRetryTimer();
                suspendStatusUpdates();
                for (Integer listenPort : listenPorts)
                {
                    // INACTIVE keeps the records in the map, so a later startAllListeners can
                    // start the same pairs again.
                    stopListeners(listenPort, ListenerState.Status.INACTIVE);
                }
                resumeStatusUpdates();
                listeningStarted = false;
            }
        }
    }

    /**
     * Stops all registered listeners and moves to an inert state where Listener objects should never be started.
     */
    public void close()
    {
        synchronized (this)
        {
            if (listeningStarted)
            {
                stopRetryTimer();
                suspendStatusUpdates();
                for (Integer listenPort : listenPorts)
                {
                    // CLOSED also removes each record from the map; afterwards startAllListeners
                    // finds no records for these pairs and starts nothing.
                    stopListeners(listenPort, ListenerState.Status.CLOSED);
                }
                listeningStarted = false;
                resumeStatusUpdates();
            }
        }
    }

    /**
     * Retrieves a collection of objects containing the status of each currently managed Listener.
     *
     * @return A collection of objects containing the status information for each currently managed listener.
     */
    public Collection<ListenerState> getListenerStates()
    {
        Collection<ListenerState> states = new LinkedList<ListenerState>();
        
        // Not synchronized on the manager; each record is copied into a plain ListenerState, so
        // callers get a snapshot of address and status rather than the managed object and its
        // listener.
        for (ListenerState state : listenerStateMap.values())
        {
            states.add(new ListenerState(state));
        }

        return states;
    }

    /**
     * Returns a reference to the Listener object associated with the specified address.
     *
     * @param address The local address for which a listener will be retrieved.
     * @return The listener for the address, or null if there is none.
     */
   
    public Listener getListener(InetSocketAddress address)
    {
        synchronized (this)
        {
            Listener listener = null;
            ManagedListenerState listenerState = listenerStateMap.get(address);
            if (listenerState != null)
            {
                listener = listenerState.getListener();
            }
            return listener;
        }
    }

   
    /**
     * Reconciles the port set with the argument and returns true if any port was added or removed.
     * For example, with ports {21, 990} and an argument of {21, 2121}, records for 2121 are
     * created on every address and started if listening has begun, the 990 records are closed and
     * removed, and 21 is untouched.
     */
    public boolean setPorts(Set<Integer> ports) throws IOException
    {
        synchronized (this)
        {
            boolean changed = false;

            suspendStatusUpdates();

            for (int port : ports)
            {
                if (!listenPorts.contains(port))
                {
                    changed = true;
                    // Records must exist before startListeners runs, because it looks them up and
                    // skips any that are missing.
                    addStateObjectsForPort(port);
                    if (listeningStarted)
                    {
                        startListeners(port);
                    }
                    listenPorts.add(port);
                }
            }

            // The iterator's remove lets a port be dropped while walking the set; ports added
            // above are in the argument set, so they survive this loop.
            for (Iterator<Integer> itPort = listenPorts.iterator(); itPort.hasNext(); )
            {
                int port = itPort.next();
                if (!ports.contains(port))
                {
                    changed = true;
                    // Removed ports are closed even if listening never started, so their records
                    // leave the map either way.
                    stopListeners(port, ListenerState.Status.CLOSED);
                    itPort.remove();
                }
            }

            resumeStatusUpdates();
            return changed;
        }
    }

   
    /**
     * Applies the same add-then-remove reconciliation as setPorts to the configured addresses and
     * returns true if any address was added or removed.
     */
    public boolean setListenIPs(Collection<InetAddress> ips) throws IOException
    {
        synchronized (this)
        {
            boolean changed = false;
            suspendStatusUpdates();

            for (InetAddress ip : ips)
            {
                if (!listenIPs.contains(ip))
                {
                    changed = true;
                    addStateObjectsForIPAddress(ip);
                    if (listeningStarted)
                    {
                        startListeners(ip);
                    }
                    listenIPs.add(ip);
                }
            }

            for (Iterator<InetAddress> itIP = listenIPs.iterator(); itIP.hasNext(); )
            {
                InetAddress ip = itIP.next();
                if (!ips.contains(ip))
                {
                    changed = true;
                    stopListeners(ip, ListenerState.Status.CLOSED);
                    itIP.remove();
                }
            }

            resumeStatusUpdates();
            return changed;
        }
    }

    /**
     * Observers are notified in the order they were added; adding the same one twice makes it
     * receive each change twice.
     */
    public void addStatusChangeListener(ListenerStatusChangeListener listener)
    {
        synchronized (stateChangeListeners)
        {
            stateChangeListeners.add(listener);
        }
    }

    /**
     * Removes a status change listener from the set of registered listeners.
     *
     * @param listener The status listener to remove.
     */
    
    public void removeStatusChangeListener(ListenerStatusChangeListener listener)
    {
        synchronized (stateChangeListeners)
        {
            stateChangeListeners.remove(listener);
        }
    }

    // Dynamically populates the state object collection using all permutations
    // of the configured address:port associations.
    protected final void initializeStateObjects()
    {
        for (Integer port : listenPorts)
        {
            addStateObjectsForPort(port);
        }
    }

    /**
     * put replaces any existing record at the same address with a fresh INACTIVE one and drops its
     * listener, so it is only called while the map is empty or for a port not yet in listenPorts.
     */
    protected final void addStateObjectsForPort(int port)
    {
        for (InetAddress address : listenIPs)
        {
            InetSocketAddress socketAddress = new InetSocketAddress(address, port);
            listenerStateMap.put(socketAddress, new ManagedListenerState(socketAddress));
        }
    }

    /**
     * setListenIPs calls this only for an address not yet in listenIPs, so no existing record with
     * a running listener is replaced.
     */
    protected void addStateObjectsForIPAddress(InetAddress address)
    {
        for (int port : listenPorts)
        {
            InetSocketAddress socketAddress = new InetSocketAddress(address, port);
            listenerStateMap.put(socketAddress, new ManagedListenerState(socketAddress));
        }
    }

    protected void startListeners(int port) throws IOException
    {
        for (InetAddress address : listenIPs)
        {
            InetSocketAddress socketAddress = new InetSocketAddress(address, port);
            startListener(listenerStateMap.get(socketAddress));
        }
    }

    protected void startListeners(InetAddress address) throws IOException
    {
        for (int port : listenPorts)
        {
            InetSocketAddress socketAddress = new InetSocketAddress(address, port);
            startListener(listenerStateMap.get(socketAddress));
        }
    }

    /**
     * Any status other than ACTIVE, including a bind failure being retried, leads to a new
     * reservation attempt.
     */
    protected void startListener(ManagedListenerState stateObj)
    {
        if (stateObj == null)
        {
            return;
        }

        if (stateObj.status() != ListenerState.Status.ACTIVE)
        {
            // Passing this registers the manager for a portAvailable callback if the address is
            // already held.
            if (portAssignmentManager.reservePort(stateObj.listenAddress(), this))
            {
                LOGGER.info("Starting listener on local address " + stateObj.listenAddress());
                createAndStartListener(stateObj);
            }
            else
            {
                LOGGER.info("Port " + stateObj.listenPort() + " is already in use for IP address " +
                    stateObj.listenAddress() + "; listener will start when port becomes available.");
                // The record stays in this status until portAvailable reports that its address is
                // free.
                changeListenerStatus(stateObj, ListenerState.Status.LISTEN_ADDRESS_ALREADY_ASSIGNED);
            }
        }

    }

    protected void stopListeners(int port, ListenerState.Status finalStatus)
    {
        for (InetAddress address : listenIPs)
        {
            InetSocketAddress socketAddress = new InetSocketAddress(address, port);
            stopListener(listenerStateMap.get(socketAddress), finalStatus);
        }
    }

    protected void stopListeners(InetAddress address, ListenerState.Status finalStatus ) throws IOException
    {
        for (int port : listenPorts)
        {
            InetSocketAddress socketAddress = new InetSocketAddress(address, port);
            stopListener(listenerStateMap.get(socketAddress), finalStatus);
        }
    }

    protected void stopListener(ManagedListenerState stateObj, ListenerState.Status finalStatus)
    {
        if (stateObj == null)
        {
            return;
        }

        // Cleanup depends on the status being left: an active listener is stopped and its
        // reservation released, a waiting record is removed from availability callbacks, and a
        // bind-failed record, whose reservation was already released, lowers the error count.
        switch (stateObj.status())
        {
            case ACTIVE:
                try
                {
                    LOGGER.info("Stopping listener at address " + stateObj.listenAddress());
                    stateObj.getListener().stop();
                }
                catch (IOException e)
                {
                    LOGGER.error("Error occurred while stopping listener at address " + stateObj.listenAddress());
                }
                // Released even when stop threw, so the address does not stay reserved.
                portAssignmentManager.releasePort(stateObj.listenAddress());
                break;
            case LISTEN_ADDRESS_ALREADY_ASSIGNED:
                // Without this, a later portAvailable call could start a listener for a record the
                // manager had just stopped.
                portAssignmentManager.removePortAvailabilityListener(stateObj.listenAddress(), this);
                break;
            case LISTEN_ADDRESS_BIND_FAILURE:
                decrementBindErrorCount();
                break;
            default:
                // Do nothing.
                break;
        }

        if (stateObj.status() != finalStatus)
        {
            changeListenerStatus(stateObj, finalStatus);
        }
        if (finalStatus == ListenerState.Status.CLOSED)
        {
            listenerStateMap.remove(stateObj.listenAddress());
        }
    }

    protected void changeListenerStatus(ListenerState state, ListenerState.Status status)
    {
        ListenerState.Status oldStatus = state.status();
        InetSocketAddress address = state.listenAddress();

        // Setting the status a record already has is a no-op and notifies nobody.
        if (!status.equals(oldStatus))
        {
            // The new status is stored even while notifications are suspended; suspended changes
            // are neither queued nor replayed later.
            state.setStatus(status);
            synchronized (stateChangeListeners)
            {
                if (!statusUpdatesSuspended)
                {
                    for (ListenerStatusChangeListener listener : stateChangeListeners)
                    {
                        listener.statusChanged(address, oldStatus, status);
                    }
                }
            }
        }
    }

    protected void suspendStatusUpdates()
    {
        synchronized (stateChangeListeners)
        {
            statusUpdatesSuspended = true;
        }
    }

    protected void resumeStatusUpdates()
    {
        synchronized (stateChangeListeners)
        {
            statusUpdatesSuspended = false;
        }
    }

    protected void createAndStartListener(ManagedListenerState stateObj)
    {
        try
        {
            // The listener is stored and the record marked ACTIVE only after start succeeds; if
            // creating or starting throws, the record gets no new listener.
            Listener listener = listenerFactory.createListener(stateObj.listenIpAddress(), stateObj.listenPort());
            listener.start();
            stateObj.setListener(listener);
            changeListenerStatus(stateObj, ListenerState.Status.ACTIVE);
        }
        catch (IOException e)
        {
            LOGGER.debug("Error occurred while starting listener on local address " + stateObj.listenAddress() +
                " : " + e.getMessage());
            // The reservation taken in startListener is released, so each retry must reserve
            // again; the first failure, moving the count from 0 to 1, starts the retry timer.
            changeListenerStatus(stateObj, ListenerState.Status.LISTEN_ADDRESS_BIND_FAILURE);
            incrementBindErrorCount();
            portAssignmentManager.releasePort(stateObj.listenAddress());
        }
    }

    protected void decrementBindErrorCount()
    {
        // Counts down only while a retry task exists. For example, two bind failures raise the
        // count to 2 and start the timer, and two later successful retries bring it to 0, the
        // second one stopping the timer.
        if (listenRetryTask != null && --bindErrorCount == 0)
        {
            stopRetryTimer();
        }
    }

    protected void incrementBindErrorCount()
    {
        // The post-increment compares the old value, so only the step from 0 to 1 starts the
        // timer.
        if (bindErrorCount++ == 0)
        {
            startRetryTimer();
        }
    }

    protected void startRetryTimer()
    {
        LOGGER.debug("Starting listen retry timer.");
        GlobalTimer.getInstance().purge();
        // A fresh task is needed each time because a TimerTask cannot be scheduled again once it
        // has been scheduled or cancelled.
        listenRetryTask = new ListenRetryTask();
        // The retry interval is passed as both the initial delay and the period.
        GlobalTimer.getInstance().schedule(listenRetryTask, LISTEN_RETRY_INTERVAL_IN_MILLISECONDS, LISTEN_RETRY_INTERVAL_IN_MILLISECONDS);
    }

    protected void stopRetryTimer()
    {
        if (listenRetryTask != null)
        {
            LOGGER.debug("Stopping listen retry timer.");
            listenRetryTask.cancel();
            listenRetryTask = null;
        }
        // Reset even when no task was running, so the next failure starts the timer again.
        bindErrorCount = 0;
    }

    @Override
    public void portAvailable(InetSocketAddress address)
    {
        // Called by the port assignment manager once a held address frees up; the record may
        // already have been closed and removed, and startListener must reserve the address again.
        synchronized (this)
        {
            ManagedListenerState stateObj = listenerStateMap.get(address);
            if (stateObj != null)
            {
                startListener(stateObj);
            }
        }
    }

    private class ListenRetryTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Runs on the timer's thread, so it takes the manager's monitor to avoid interleaving
            // with start, stop and reconcile calls.
            synchronized (ListenerManager.this)
            {
                for (ManagedListenerState stateObj : listenerStateMap.values())
                {
                    // Only bind-failed records are retried here; records waiting on another owner
                    // rely on portAvailable instead.
                    if (stateObj.status() == ListenerState.Status.LISTEN_ADDRESS_BIND_FAILURE)
                    {
                        LOGGER.debug("Re-attempting to start listener at local address " + stateObj.listenAddress());
                        startListener(stateObj);
                        // A successful retry lowers the count; when it reaches zero this task
                        // itself is cancelled.
                        if (stateObj.status() == ListenerState.Status.ACTIVE)
                        {
                            decrementBindErrorCount();
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the listener that was started to the status record; each record begins INACTIVE.
     */
    private static class ManagedListenerState extends ListenerState
    {
        private Listener listener;

        public ManagedListenerState(InetSocketAddress listenAddr)
        {
            super(listenAddr, Status.INACTIVE);
        }

        public Listener getListener()
        {
            return listener;
        }

        public void setListener(Listener listener)
        {
            this.listener = listener;
        }

        @Override
        public boolean equals(Object obj)
        {
            // Rejects any object that is not a ManagedListenerState before deferring to
            // ListenerState's comparison; hashCode also defers, so records that compare equal hash
            // alike.
            if (!(obj instanceof ManagedListenerState))
            {
                return false;
            }

            return super.equals(obj);
        }

        @Override
        public int hashCode()
        {
            return super.hashCode();
        }

    }

}
