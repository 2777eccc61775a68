package com.seltavio.dmzgateway.common.status;

/**
 * An interface which allows an observer pattern implementation for changes to PNC channel status.
 */
public interface PeerNotificationChannelStatusChangeProducer {

    /**
     * Allows others to register interest in the status of PNC channels.
     *
     * @param listener the listener interested in observing the status of PNC channels.
     */
    void addPeerNotificationChannelStatusChangeListener(final PeerNotificationChannelStatusChangeListener listener);

    /**
     * Allows others to remove interest in the status of PNC channels.
     *
     * @param listener the listener to remove
     */
    void removePeerNotificationChannelStatusChangeListener(final PeerNotificationChannelStatusChangeListener listener);

}
