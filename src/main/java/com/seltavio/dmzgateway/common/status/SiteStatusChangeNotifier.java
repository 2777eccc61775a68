package com.seltavio.dmzgateway.common.status;

/**
 * Defines how to emit notifications for the {@link com.seltavio.dmzgateway.common.status.SiteStatus} object.
 */
public interface SiteStatusChangeNotifier {

    /**
     * Emits a start notification.
     */
    void emitStartNotification();

    /**
     * Emits a stop notification.
     */
    void emitStopNotification();

    /**
     * Emits a change notification.
     */
    void emitChangeNotification();

}
