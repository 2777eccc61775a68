package com.seltavio.dmzgateway.server;

/**
 * Interface for objects which can register/unregister/retrieve forwarding managers.
 */
public interface ForwardingManagerTracker<T> {

    /**
     * Sets the forwarding manager associated with the key for this manager object.
     *
     * @param key the key for which to receive the registered forwarding manager
     * @param newManager the forwarding manager to register
     */
    void setForwardingManager(T key,
                              AbstractAsyncChannelManager newManager);

    /**
     * Returns the forwarding manager registered for the given key to this manager object or <code>null</code> if
     * none.
     *
     * @param key the key for which to receive the registered forwarding manager
     *
     * @return the forwarding manager registered for the given key to this manager object or <code>null</code> if none
     */
    AbstractAsyncChannelManager getForwardingManager(T key);

    /**
     * Removes the registered forwarding manager for the given key to this manager object.
     *
     * @param key the key for which to receive the registered forwarding manager
     */
    void clearForwardingManager(T key);

}
