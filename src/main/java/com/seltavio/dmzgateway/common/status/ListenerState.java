package com.seltavio.dmzgateway.common.status;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Represents the current status of an individual listener.
 */
public class ListenerState {

    /**
     * The listen address.
     */
    private final InetSocketAddress listenAddr;

    /**
     * The Status object.
     */
    private Status currentStatus;

    /**
     * Represents the current status of individual site/listener definitions registered with the
     * Gateway Connector.
     */
    public enum Status {
        /**
         * The site/listener definition is already participating and is active.
         */
        ACTIVE,

        /**
         * The configured listen address is already assigned.
         */
        LISTEN_ADDRESS_ALREADY_ASSIGNED,

        /**
         * The site/listener definition could not successfully bind the configured listen address.
         */
        LISTEN_ADDRESS_BIND_FAILURE,

        /**
         * The site/listener definition is currently inactive.
         */
        INACTIVE,

        /**
         * The site/listener definition has been closed for some reason.
         */
        CLOSED,

        /**
         * The registering site participant could not be created from its format definition.
         */
        CREATION_FAILURE
    }

    /**
     * Creates a ListenerState instance.
     *
     * @param listenAddr    The listen address.
     * @param currentStatus The status of the listener.
     */
    public ListenerState(final InetSocketAddress listenAddr, final Status currentStatus) {
        this.listenAddr = listenAddr;
        this.currentStatus = currentStatus;
    }

    /**
     * Creates a ListenerState instance using an inactive state.
     *
     * @param listenAddr    The listen address.
     */
    public ListenerState(final InetSocketAddress listenAddr) {
        // A listener with no known status starts out INACTIVE.
        this(listenAddr, Status.INACTIVE);
    }


    /**
     * Copy constructor.
     *
     * @param toCopy the instance of an existing listener state instance.
     */
    public ListenerState(final ListenerState toCopy) {
        // The address is shared rather than copied, which is harmless because InetSocketAddress is
        // immutable. The status is read through the synchronized getter, so the copy never sees a
        // half-written value.
        this.listenAddr = toCopy.listenAddress();
        this.currentStatus = toCopy.status();
    }

    /**
     * Returns the listen ip address.
     *
     * @return The listen ip address.
     */
    public InetAddress listenIpAddress() {
        // Returns null when the listen address was never resolved.
        return this.listenAddr.getAddress();
    }

    /**
     * Returns the listen port.
     *
     * @return The listen port.
     */
    public int listenPort() {
        return this.listenAddr.getPort();
    }

    /**
     * Returns a representation of the listen address.
     *
     * @return The listen address.
     */
    public InetSocketAddress listenAddress() {
        return this.listenAddr;
    }

    /**
     * Returns current status.
     *
     * @return The current status.
     */
    public Status status() {
        // Only the status can change, so it is guarded by this object's monitor. The final address
        // needs no lock.
        synchronized (this) {
            return this.currentStatus;
        }
    }

    /**
     * Sets the listener state.
     *
     * @param currentStatus The status.
     */
    public void setStatus(final Status currentStatus) {
        synchronized (this) {
            this.currentStatus = currentStatus;
        }
    }

    /**
     * Equality and hash use only the listen address, not the status. SiteStatus relies on this to
     * find and de-duplicate listener states with a probe object that carries just an address.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ListenerState)) {
            return false;
        }
        final ListenerState listenerStateObj = (ListenerState) obj;
        return this.listenAddress().equals(listenerStateObj.listenAddress());
    }

    @Override
    public int hashCode() {
        return this.listenAddress().hashCode();
    }
}
