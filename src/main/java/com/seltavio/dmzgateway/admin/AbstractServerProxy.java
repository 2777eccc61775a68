package com.seltavio.dmzgateway.admin;

import com.seltavio.dmzgateway.common.profile.Profile;
import com.seltavio.dmzgateway.common.status.PeerNotificationChannelStatus;
import com.seltavio.dmzgateway.common.status.PeerNotificationChannelStatusChangeListener;
import com.seltavio.dmzgateway.common.status.PeerNotificationChannelStatusChangeManager;
import com.seltavio.dmzgateway.common.status.SiteStatus;
import com.seltavio.dmzgateway.common.status.SiteStatusChangeListener;
import com.seltavio.dmzgateway.common.status.SiteStatusChangeManager;

import java.util.LinkedList;
import java.util.List;

/**
 * Server proxy implementation that provides event firing support for ServerProxy implementations.
 * The actual implementation specific methods are left for ServerProxy implementations.
 */
public abstract class AbstractServerProxy implements ServerProxy
{
    /**
     * Site and channel listeners are kept by these managers, and their threading rules are the
     * managers' own.
     */
    private final PeerNotificationChannelStatusChangeManager channelStatusChangeManager =
        new PeerNotificationChannelStatusChangeManager();

    private final SiteStatusChangeManager siteStatusChangeManager = new SiteStatusChangeManager();

    /**
     * Each listener list is also its own lock, and every read or write of a list must hold it.
     */
    private final List<ConnectionStatusChangeListener> connectionStatusChangeListenerList =
        new LinkedList<ConnectionStatusChangeListener>();

    private final List<ConfigurationChangeListener> configurationChangeListenerList =
        new LinkedList<ConfigurationChangeListener>();

    private final List<ReadOnlyStatusChangeListener> readOnlyStatusChangeListenerList =
        new LinkedList<ReadOnlyStatusChangeListener>();

    /**
     * Adds connection status change listener.
     *
     * @param pConnectionStatusChangeListener listener
     *
     * @see ConnectionStatusChangeListener
     */
    public void addConnectionStatusChangeListener(ConnectionStatusChangeListener pConnectionStatusChangeListener)
    {
        // This method must be thread safe to protect the list of listeners
        // using the list as the lock.
        synchronized(connectionStatusChangeListenerList)
        {
            // The contains check keeps each listener registered once, judged by equals, so it
            // receives each event once.
            if (!connectionStatusChangeListenerList.contains(pConnectionStatusChangeListener))
            {
                connectionStatusChangeListenerList.add(pConnectionStatusChangeListener);
            }
        }
    }

    /**
     * Removes connection status change listener.
     *
     * @param pConnectionStatusChangeListener
     *        listener
     * @see ConnectionStatusChangeListener
     */
    public void removeConnectionStatusChangeListener(ConnectionStatusChangeListener pConnectionStatusChangeListener)
    {
        // This method must be thread safe to protect the list of listeners
        // using the list as the lock.
        synchronized(connectionStatusChangeListenerList)
        {
            // Removing a listener that was never added has no effect.
            connectionStatusChangeListenerList.remove(pConnectionStatusChangeListener);
        }
    }

    /**
     * @see com.seltavio.dmzgateway.common.status.SiteStatusChangeManager#addSiteStatusChangeListener(SiteStatusChangeListener)
     */
    public void addSiteStatusChangeListener(SiteStatusChangeListener pListener)
    {
        siteStatusChangeManager.addSiteStatusChangeListener(pListener);
    }

    /**
     * @see com.seltavio.dmzgateway.common.status.SiteStatusChangeManager#removeSiteStatusChangeListener(SiteStatusChangeListener)
     */
    public void removeSiteStatusChangeListener(SiteStatusChangeListener pListener)
    {
        siteStatusChangeManager.removeSiteStatusChangeListener(pListener);
    }

    /**
     * @see com.seltavio.dmzgateway.common.status.PeerNotificationChannelStatusChangeManager#addPeerNotificationChannelStatusChangeListener(PeerNotificationChannelStatusChangeListener)
     */
    public void addPeerNotificationChannelStatusChangeListener(PeerNotificationChannelStatusChangeListener pListener)
    {
        channelStatusChangeManager.addPeerNotificationChannelStatusChangeListener(pListener);
    }

    /**
     * @see com.seltavio.dmzgateway.common.status.PeerNotificationChannelStatusChangeManager#removePeerNotificationChannelStatusChangeListener(PeerNotificationChannelStatusChangeListener)
     */
    public void removePeerNotificationChannelStatusChangeListener(PeerNotificationChannelStatusChangeListener pListener)
    {
        channelStatusChangeManager.removePeerNotificationChannelStatusChangeListener(pListener);
    }

    /**
     * Adds configuration change listener.
     *
     * @param pConfigurationChangeListener listener
     *
     * @see ConfigurationChangeListener
     */
    public void addConfigurationChangeListener(ConfigurationChangeListener pConfigurationChangeListener)
    {
        // This method must be thread safe to protect the list of listeners
        // using the list as the lock.
        synchronized(configurationChangeListenerList)
        {
            if (!configurationChangeListenerList.contains(pConfigurationChangeListener))
            {
                configurationChangeListenerList.add(pConfigurationChangeListener);
            }
        }
    }

    /**
     * Removes configuration change listener.
     *
     * @param pConfigurationChangeListener
     *        listener
     * @see ConfigurationChangeListener
     */
    public void removeConfigurationChangeListener(ConfigurationChangeListener pConfigurationChangeListener)
    {
        // This method must be thread safe to protect the list of listeners
        // using the list as the lock.
        synchronized(configurationChangeListenerList)
        {
            configurationChangeListenerList.remove(pConfigurationChangeListener);
        }
    }

    /**
     * Adds read-only status change listener.
     *
     * @param pReadOnlyStatusChangeListener listener
     *
     * @see ReadOnlyStatusChangeListener
     */
    public void addReadOnlyStatusChangeListener(ReadOnlyStatusChangeListener pReadOnlyStatusChangeListener)
    {
        // This method must be thread safe to protect the list of listeners
        // using the list as the lock.
        synchronized(readOnlyStatusChangeListenerList)
        {
            if (!readOnlyStatusChangeListenerList.contains(pReadOnlyStatusChangeListener))
            {
                readOnlyStatusChangeListenerList.add(pReadOnlyStatusChangeListener);
            }
        }
    }

    /**
     * Removes read-only status change listener.
     *
     * @param pReadOnlyStatusChangeListener listener
     *
     * @see ReadOnlyStatusChangeListener
     */
    public void removeReadOnlyStatusChangeListener(ReadOnlyStatusChangeListener pReadOnlyStatusChangeListener)
    {
        // This method must be thread safe to protect the list of listeners
        // using the list as the lock.
        synchronized(readOnlyStatusChangeListenerList)
        {
            readOnlyStatusChangeListenerList.remove(pReadOnlyStatusChangeListener);
        }
    }

    /**
     * Listeners run while the lock is held, so another thread adding or removing a listener waits
     * until delivery ends. The lock is reentrant, so a listener that adds or removes itself from
     * inside the callback changes the list during iteration and triggers
     * ConcurrentModificationException. An exception from one listener stops delivery to the rest.
     */
    protected void fireConnectionLostEvent(ConnectionStatusChangeListener.Reason pReason)
    {
        // This method must be thread safe to protect the list of listeners
        // using the list as the lock.
        synchronized(connectionStatusChangeListenerList)
        {
            for (ServerProxy.ConnectionStatusChangeListener listener : connectionStatusChangeListenerList)
            {
                listener.connectionLost(pReason);
            }
        }
    }

    /**
     * No lock is taken here. Ordering and threading for site events are left to the manager.
     */
    protected void fireSiteAddedEvent(SiteStatus pSiteStatus)
    {
        siteStatusChangeManager.fireSiteAddedEvent(pSiteStatus);
    }

    protected void fireSiteStatusChangeEvent(SiteStatus pSiteStatus)
    {
        siteStatusChangeManager.fireSiteStatusChangeEvent(pSiteStatus);
    }

    protected void fireSiteRemovedEvent(SiteStatus pSiteStatus)
    {
        siteStatusChangeManager.fireSiteRemovedEvent(pSiteStatus);
    }

    protected void fireChannelAddedEvent(PeerNotificationChannelStatus pCnChannelStatus)
    {
        channelStatusChangeManager.fireChannelAddedEvent(pCnChannelStatus);
    }

    protected void fireChannelStatusChangeEvent(PeerNotificationChannelStatus pCnChannelStatus)
    {
        channelStatusChangeManager.fireChannelStatusChangeEvent(pCnChannelStatus);
    }

    protected void fireChannelRemovedEvent(PeerNotificationChannelStatus pCnChannelStatus)
    {
        channelStatusChangeManager.fireChannelRemovedEvent(pCnChannelStatus);
    }

    /**
     * All configuration events share one lock, so each event reaches every listener in
     * registration order before the next event starts.
     */
    protected void fireProfileAddedEvent(Profile pProfile)
    {
        // This method must be thread safe to protect the list of listeners
        // using the list as the lock.
        synchronized(configurationChangeListenerList)
        {
            for (ServerProxy.ConfigurationChangeListener listener : configurationChangeListenerList)
            {
                listener.profileAdded(pProfile);
            }
        }
    }

    protected void fireProfileDeletedEvent(String pProfileName)
    {
        // This method must be thread safe to protect the list of listeners
        // using the list as the lock.
        synchronized(configurationChangeListenerList)
        {
            for (ServerProxy.ConfigurationChangeListener listener : configurationChangeListenerList)
            {
                listener.profileDeleted(pProfileName);
            }
        }
    }

    protected void fireProfileUpdatedEvent(Profile pProfile)
    {
        // This method must be thread safe to protect the list of listeners
        // using the list as the lock.
        synchronized(configurationChangeListenerList)
        {
            for (ServerProxy.ConfigurationChangeListener listener : configurationChangeListenerList)
            {
                listener.profileUpdated(pProfile);
            }
        }
    }

    protected void fireProfileRenamedEvent(String pOldName, String pNewName)
    {
        // This method must be thread safe to protect the list of listeners
        // using the list as the lock.
        synchronized(configurationChangeListenerList)
        {
            for (ServerProxy.ConfigurationChangeListener listener : configurationChangeListenerList)
            {
                listener.profileRenamed(pOldName, pNewName);
            }
        }
    }

    /**
     * Activity logging changes go to the configuration listeners, not to a list of their own.
     */
    protected void fireActivityLoggingStatusChangeEvent(boolean pEnabled)
    {
        // This method must be thread safe to protect the list of listeners
        // using the list as the lock.
        synchronized(configurationChangeListenerList)
        {
            for (ServerProxy.ConfigurationChangeListener listener : configurationChangeListenerList)
            {
                listener.activityLoggingStatusChanged(pEnabled);
            }
        }
    }

    /**
     * Same delivery rules as fireConnectionLostEvent, under the read-only list's lock.
     */
    protected void fireReadOnlyStatusChangeEvent(boolean pReadOnly)
    {
        // This method must be thread safe to protect the list of listeners
        // using the list as the lock.
        synchronized(readOnlyStatusChangeListenerList)
        {
            for (ServerProxy.ReadOnlyStatusChangeListener listener : readOnlyStatusChangeListenerList)
            {
                listener.readOnlyStatusChanged(pReadOnly);
            }
        }
    }
}
