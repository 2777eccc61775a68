package com.seltavio.dmzgateway.common.status;

import java.util.LinkedList;
import java.util.List;

/**
 * Site status object change manager for the Site module.  This allows the status object for each
 * site to be created and to fire off status creation, change, and removal.
 */
public class SiteStatusChangeManager implements SiteStatusChangeProducer {

    /**
     * An instance of the site status listener list.
     */
    private final List<SiteStatusChangeListener> siteStatusListenerList;

    /**
     * Creates an instance of the site status producer.
     */
    public SiteStatusChangeManager() {
        // The list is guarded by locking on the list itself in every method.
        this.siteStatusListenerList = new LinkedList<SiteStatusChangeListener>();
    }

    /**
     * {@inheritDoc}
     */
    public void addSiteStatusChangeListener(final SiteStatusChangeListener listener) {
        synchronized (this.siteStatusListenerList) {
            // Registering the same listener twice, by equals, has no effect.
            if (!this.siteStatusListenerList.contains(listener)) {
                this.siteStatusListenerList.add(listener);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void removeSiteStatusChangeListener(final SiteStatusChangeListener listener) {
        synchronized (this.siteStatusListenerList) {
            // Removing a listener that is not registered does nothing.
            this.siteStatusListenerList.remove(listener);
        }
    }

    /**
     * Removes all the registered listeners.
     */
    public void removeAllListeners() {
        synchronized (this.siteStatusListenerList) {
            this.siteStatusListenerList.clear();
        }
    }

    /**
     * Fires a site added event to those interested in these types of events.
     *
     * @param statusObject    The status object.
     */
    public void fireSiteAddedEvent(final SiteStatus statusObject) {
        // Listeners run under the lock in registration order. Changing the listener list from
        // inside a callback on this thread breaks the iteration, and an exception skips the
        // remaining listeners.
        synchronized (this.siteStatusListenerList) {
            for (final  SiteStatusChangeListener listener: this.siteStatusListenerList) {
                listener.siteAdded(statusObject);
            }
        }
    }

    /**
     * Fires a site status change event to those interested in these types of events.
     *
     * @param statusObject    The status object.
     */
    public void fireSiteStatusChangeEvent(final SiteStatus statusObject) {
        // Same locking and dispatch rules as the added event.
        synchronized (this.siteStatusListenerList) {
            for (final  SiteStatusChangeListener listener: this.siteStatusListenerList) {
                    listener.siteStatusChanged(statusObject);
            }
        }
    }

    /**
     * Fires a site removed event to those interested in these types of events.
     *
     * @param statusObject    The status object.
     */
    public void fireSiteRemovedEvent(final SiteStatus statusObject) {
        // Same locking and dispatch rules as the added event.
        synchronized (this.siteStatusListenerList) {
            for (final  SiteStatusChangeListener listener: this.siteStatusListenerList) {
                listener.siteRemoved(statusObject);
            }
        }
    }
}
