package com.seltavio.dmzgateway.common.status;

/**
 * An interface which notifies observers of status changes of PNC channels.
 */
public interface PeerNotificationChannelStatusChangeListener {

    /**
     * Notifies interested observers when the status of a PNC channel changes.
     *
     * @param status the status object.
     */
    void channelStatusChanged(final PeerNotificationChannelStatus status);

    /**
     * Notifies observers of added channels.
     *
     * @param status the status object.
     */
    void channelAdded(final PeerNotificationChannelStatus status);

    /**
     * Notifies observers when channels are removed.
     *
     * @param status the status object.
     */
    void channelRemoved(final PeerNotificationChannelStatus status);

}
