package com.seltavio.dmzgateway.common.status;

import java.util.LinkedList;
import java.util.List;

/**
 * Provider of observer to the {@link PeerNotificationChannelStatus} object which has status change events.
 */
public class PeerNotificationChannelStatusChangeManager implements PeerNotificationChannelStatusChangeProducer {

    /**
     * An instance of the channel status listener list.
     */
    private final List<PeerNotificationChannelStatusChangeListener> channelStatusListenerList;

    /**
     * Creates an empty instance of the PNC status producer.
     */
    public PeerNotificationChannelStatusChangeManager() {
        // The list is guarded by locking on the list itself in every method.
        this.channelStatusListenerList = new LinkedList<PeerNotificationChannelStatusChangeListener>();
    }

    /**
     * {@inheritDoc}
     */
    public void addPeerNotificationChannelStatusChangeListener(final PeerNotificationChannelStatusChangeListener listener) {
        synchronized (this.channelStatusListenerList) {
            // A listener that is already registered, by equals, is not added twice.
            if (!this.channelStatusListenerList.contains(listener)) {
                this.channelStatusListenerList.add(listener);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void removePeerNotificationChannelStatusChangeListener(final PeerNotificationChannelStatusChangeListener listener) {
        synchronized (this.channelStatusListenerList) {
            this.channelStatusListenerList.remove(listener);
        }
    }

    /**
     * Removes all the listeners.
     */
    public void removeAllListeners() {
        synchronized (this.channelStatusListenerList) {
            this.channelStatusListenerList.clear();
        }
    }

    /**
     * This will fire off added events.
     *
     * @param statusObject the object that notifies observers of an event.
     */
    public void fireChannelAddedEvent(final PeerNotificationChannelStatus statusObject) {
        // Listeners are called while the lock is held. A callback that adds or removes listeners
        // on this thread would change the list during iteration, and one on another thread waits
        // until dispatch ends. An exception from a listener skips the remaining ones.
        synchronized (this.channelStatusListenerList) {
            for (final PeerNotificationChannelStatusChangeListener listener: this.channelStatusListenerList) {
                listener.channelAdded(statusObject);
            }
        }
    }

    /**
     * This will fire off status change events.
     *
     * @param statusObject the object that notifies observers of an event.
     */
    public void fireChannelStatusChangeEvent(final PeerNotificationChannelStatus statusObject) {
        // Same locking and dispatch rules as the added event.
        synchronized (this.channelStatusListenerList) {
            for (final PeerNotificationChannelStatusChangeListener listener: this.channelStatusListenerList) {
                listener.channelStatusChanged(statusObject);
            }
        }
    }

    /**
     * This will fire off remove events.
     *
     * @param statusObject the object that notifies observers of an event.
     */
    public void fireChannelRemovedEvent(final PeerNotificationChannelStatus statusObject) {
        // Same locking and dispatch rules as the added event.
        synchronized (this.channelStatusListenerList) {
            for (final PeerNotificationChannelStatusChangeListener listener: this.channelStatusListenerList) {
                listener.channelRemoved(statusObject);
            }
        }
    }

}
