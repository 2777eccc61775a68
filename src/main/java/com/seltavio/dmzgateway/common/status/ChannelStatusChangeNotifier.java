package com.seltavio.dmzgateway.common.status;

/**
 * An interface that defines a notification provider for a single channel or listener.
 */
public interface ChannelStatusChangeNotifier {

    /**
     * Emits a notification for any consumers that a change in state for a channel has occurred.
     */
    void emitChangeNotification();

}
