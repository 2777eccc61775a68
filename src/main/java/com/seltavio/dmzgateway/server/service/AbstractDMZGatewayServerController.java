package com.seltavio.dmzgateway.server.service;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for platform controllers. It caches the service state, tells listeners about real state
 * changes, and can poll the system on a background thread.
 */
public abstract class AbstractDMZGatewayServerController
{
    /**
     * 60000 ms is 60 s and 10000 ms is 10 s. Both can be overridden by the system properties read
     * in the constructor.
     */
    protected static final long DEFAULT_PROCESS_TIMEOUT_MILLIS = 60000;  //milliseconds
    protected static final long DEFAULT_SERVICE_STATE_POLLING_INTERVAL_MILLIS = 10000; //milliseconds
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractDMZGatewayServerController.class);
    private ServiceStateEnum serviceState = ServiceStateEnum.SERVICE_STOPPED;
    private final List<ServiceStateChangeListener> serviceStateChangeListeners = new ArrayList<ServiceStateChangeListener>();
    /**
     * serviceStateLock guards serviceState. The listener list is guarded by its own monitor, and
     * starting or stopping the poller synchronizes on this.
     */
    private final Object serviceStateLock = new Object();
    private ServiceStatePoller serviceStatePoller = null;
    private long processTimeoutMillis = DEFAULT_PROCESS_TIMEOUT_MILLIS;
    private long serviceStatePollingIntervalMillis = DEFAULT_SERVICE_STATE_POLLING_INTERVAL_MILLIS;

    /**
     * Reads optional overrides for the process timeout and the polling interval from system properties.
     */
    public AbstractDMZGatewayServerController()
    {
        final String timeoutPropertyName = "DMZProcessTimeout";
        final String timeoutProperty = System.getProperty(timeoutPropertyName);
        if (timeoutProperty != null)
        {
            try
            {
                // Taken as milliseconds with no range check. A timeout of 0 or less makes the Unix
                // controller wait with no limit, for example DMZProcessTimeout=0. A malformed
                // value is logged and the default is kept.
                final long timeout = Long.parseLong(timeoutProperty);
                LOGGER.info("Using custom process timeout value of: " + timeout);
                processTimeoutMillis = timeout;
            }
            catch (NumberFormatException e)
            {
                LOGGER.error("Failed to parse value \"" + timeoutProperty + "\" for system property \"" + timeoutPropertyName + "\"");
            }
        }
        final String intervalPropertyName = "DMZServiceStatePollingInterval";
        final String intervalProperty = System.getProperty(intervalPropertyName);
        if (intervalProperty != null)
        {
            try
            {
                // A negative interval makes the poller's run return at once. An interval of 0
                // makes it resolve once and then wait until stopPolling.
                final long interval = Long.parseLong(intervalProperty);
                LOGGER.info("Using custom service state polling interval of: " + interval);
                serviceStatePollingIntervalMillis = interval;
            }
            catch (NumberFormatException e)
            {
                LOGGER.error("Failed to parse value \"" + intervalProperty + "\" for system property \"" + intervalPropertyName + "\"");
            }
        }
    }

    /**
     * Obtains the state of the DMZ Gateway Service.
     *
     * @param doResolveState pass in <code>true</code> to resolveServiceState against system first. Pass in false to use the cached value instead
     *                   of resolving the service state.
     * @return The service state.
     */
    public ServiceStateEnum getServiceState(final boolean doResolveState)
    {
        //resolveServiceState against system first to ensure we have a pristine value
        synchronized (serviceStateLock)
        {
            // Resolving and reading under one lock means the value returned is the one just
            // resolved, not one changed in between by another thread.
            if (doResolveState)
            {
                resolveServiceState();
            }
            return serviceState;
        }
    }

    public long getProcessTimeoutMillis()
    {
        return processTimeoutMillis;
    }

    /**
     * Determines if the DMZ Gateway Server Service is currently installed.
     *
     * @return <code>true</code> If the service is installed.
     */
    public abstract boolean isServiceInstalled();

    /**
     * Determines if the DMZ Gateway Server Service is running.
     *
     * @return <code>true</code> If the service is running.
     */
    public abstract boolean isServiceRunning();

    /**
     * Determines if the DMZ Gateway Server Service is paused.
     *
     * @return <code>true</code> If the service is paused.
     */
    public abstract boolean isServicePaused();

    /**
     * Start DMZ Gateway server service.
     *
     * @return <code>true</code> If the service was started.
     */
    public abstract boolean startService();

    /**
     * Stop DMZ Gateway server service.
     *
     * @return <code>true</code> If the service was stopped.
     */
    public abstract boolean stopService();

    /**
     * Pause DMZ Gateway server service.
     *
     * @return <code>true</code> If the service was paused.
     */
    public abstract boolean pauseService();

    /**
     * Resume DMZ Gateway server service.
     *
     * @return <code>true</code> If the service was resumed.
     */
    public abstract boolean resumeService();

    /**
     * Restart DMZ Gateway server service.
     *
     * @return <code>true</code> If the service was restarted.
     */
    public abstract boolean restartService();

    public void addServiceStateChangeListener(final ServiceStateChangeListener listener)
    {
        synchronized (serviceStateChangeListeners)
        {
            // Duplicates are not filtered, so a listener added twice is notified twice, and one
            // remove call drops only one copy.
            serviceStateChangeListeners.add(listener);
        }
    }

    public void removeServiceStateChangeListener(final ServiceStateChangeListener listener)
    {
        synchronized (serviceStateChangeListeners)
        {
            serviceStateChangeListeners.remove(listener);
        }
    }

    /**
     * Does nothing while a poller exists. Each start after a stop creates a new poller and thread.
     */
    public void startPollingServiceState()
    {
        synchronized (this)
        {
            if (serviceStatePoller == null)
            {
                if (serviceStatePollingIntervalMillis < 0)
                {
                    LOGGER.debug("startPollingServiceState: Polling interval set to " + serviceStatePollingIntervalMillis + ". Poller will not be activated.");
                }
                LOGGER.debug("startPollingServiceState: Starting polling thread.");
                // The poller's run returns immediately when the interval is negative.
                serviceStatePoller = new ServiceStatePoller();
                new Thread(serviceStatePoller, "DMZGatewayServerController:ServiceStatePoller").start();
                LOGGER.debug("startPollingServiceState: Started polling thread.");
            }
        }
    }

    public void stopPollingServiceState()
    {
        synchronized (this)
        {
            if (serviceStatePoller != null)
            {
                LOGGER.debug("stopPollingServiceState: Stopping polling thread.");
                // notifyAll wakes the poller out of its wait, so it exits without sitting out the
                // rest of the interval. Clearing the field lets a later start create a new poller.
                serviceStatePoller.stopPolling();
                LOGGER.debug("stopPollingServiceState: Stopped polling thread.");
                serviceStatePoller = null;
            }
        }
    }

    /**
     * Running and paused maps to PAUSED, running alone to STARTED, and anything else to STOPPED.
     * The lock keeps both queries and the update atomic against other state updates.
     */
    protected void resolveServiceState()
    {
        synchronized (serviceStateLock)
        {
            if (isServiceRunning())
            {
                if (isServicePaused())
                {
                    updateServiceState(ServiceStateEnum.SERVICE_PAUSED);
                }
                else
                {
                    updateServiceState(ServiceStateEnum.SERVICE_STARTED);
                }
            }
            else
            {
                updateServiceState(ServiceStateEnum.SERVICE_STOPPED);
            }
        }
    }

    protected void updateServiceState(final ServiceStateEnum newServiceState)
    {
        synchronized (serviceStateLock)
        {
            // An unchanged state fires no event, so listeners see only real transitions.
            if (serviceState.equals(newServiceState))
            {
                return;
            }
            final ServiceStateEnum oldServiceState = serviceState;
            serviceState = newServiceState;
            // Listeners run on the calling thread while serviceStateLock is held. A listener that
            // waits on another thread needing that lock would block forever.
            notifyServiceStateChangeListeners(oldServiceState, newServiceState);
        }
    }

    private void notifyServiceStateChangeListeners(final ServiceStateEnum oldState, final ServiceStateEnum newState)
    {
        List<ServiceStateChangeListener> serviceStateChangeListenersCopy = null;
        synchronized (serviceStateChangeListeners)
        {
            if (serviceStateChangeListeners.isEmpty())
            {
                return;
            }
            // Listeners are called on a copy, so they can add or remove listeners during
            // notification without a ConcurrentModificationException. The copy also means the list
            // lock is not held while calling out.
            serviceStateChangeListenersCopy = new ArrayList<ServiceStateChangeListener>(serviceStateChangeListeners);
        }
        final ServiceStateChangeEvent changeEvent = new ServiceStateChangeEvent(oldState, newState);
        for (final ServiceStateChangeListener nextListener : serviceStateChangeListenersCopy)
        {
            nextListener.serviceStateChanged(changeEvent);
        }
    }

    /**
     * Waits for a process on its own thread, then sets processComplete and calls notifyAll under
     * its own monitor. Callers should check isProcessComplete and wait while holding that same
     * monitor.
     */
    public static class ProcessWaiter implements Runnable
    {
        private final Process process;
        private boolean processComplete = false;

        public ProcessWaiter(final Process process)
        {
            this.process = process;
        }

        public boolean isProcessComplete()
        {
            synchronized (this)
            {
                return processComplete;
            }
        }

        public void run()
        {
            // Interrupts are ignored, so the loop ends only when the process exits.
            while (true)
            {
                try
                {
                    process.waitFor();
                    break;
                }
                catch (InterruptedException e)
                {
                    //we were interrupted, go back and wait some more
                }
            }
            synchronized (this)
            {
                processComplete = true;
                //notify listener about completion
                notifyAll();
            }
        }
    }

    public class ServiceStatePoller implements Runnable
    {
        private boolean keepPolling;

        public ServiceStatePoller()
        {
            synchronized (this)
            {
                keepPolling = true;
            }
        }

        public void stopPolling()
        {
            synchronized (this)
            {
                keepPolling = false;
                this.notifyAll();
            }
        }

        public void run()
        {
            LOGGER.debug("ServiceStatePoller.run: Polling started.");
            if (serviceStatePollingIntervalMillis < 0)
            {
                return;
            }
            // The monitor is held across the loop; wait releases it, so stopPolling can get in and
            // notify. After each wake or interrupt, keepPolling is checked again.
            synchronized (this)
            {
                while (keepPolling)
                {
                    resolveServiceState();
                    try
                    {
                        // wait(0) waits with no time limit, so an interval of 0 resolves once and
                        // then sleeps until stopPolling.
                        wait(serviceStatePollingIntervalMillis);
                    }
                    catch (InterruptedException e)
                    {
                        //The thread was interrupted. Make sure the flag is still true and then check again.
                    }
                }
            }
            LOGGER.debug("ServiceStatePoller.run: Polling stopped.");
        }
    }

}
