package com.seltavio.dmzgateway.server;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * An object that encapsulates the status of a listener.
 * <p>
 * In some cases, methods on this class may return multiple informational items that are logically related (e.g.
 * IP address and port).  Whenever such is the case, it is guaranteed that these items' values were obtained atomically
 * rather than individually.
 */
public class ListenerState
{
    /**
     * An enumeration of possible listen status values, indicating that a listener is: active and listening,
     * inactive without listening, closed, or disabled due to an error such as a bind error or an address
     * that is already assigned.
     */
    public enum Status
    {
        ACTIVE,
        LISTEN_ADDRESS_ALREADY_ASSIGNED,
        LISTEN_ADDRESS_BIND_FAILURE,
        INACTIVE,
        CLOSED,
    }

    private final InetSocketAddress listenAddr;
    private ListenerState.Status currentStatus;

    /**
     * Constructs a ListenerState object with the specified initial values.
     * @param listenAddr The local address on which the listener is or should be listening
     * @param currentStatus The initial status of the ongoing listen attempt.
     */
    
    public ListenerState(InetSocketAddress listenAddr, Status currentStatus)
    {
        this.listenAddr = listenAddr;
        this.currentStatus = currentStatus;
    }

    /**
     * Constructs a new ListenerState with the data contained in the passed object.
     * @param sourceState The source object whose data should be copied.
     */
    public ListenerState(ListenerState sourceState)
    {
        // The status is read under the source's lock, but the copy does not follow later changes.
        listenAddr = sourceState.listenAddress();
        this.currentStatus = sourceState.status();
    }

    /**
     * Returns the IP address assigned to the listener.
     * @return The IP address assigned to the listener.
     */
    
    public InetAddress listenIpAddress()
    {
        // Null when the socket address is unresolved.
        return listenAddr.getAddress();
    }

    /**
     * Returns the port number assigned to the listener.
     * @return The port number assigned to the listener.
     */
    
    public int listenPort()
    {
        return listenAddr.getPort();
    }

    /**
     * Returns the IP address and port assigned to this listener.
     *
     * @return The IP address and port assigned to this listener.
     */
    public InetSocketAddress listenAddress()
    {
        return listenAddr;
    }

    /**
     * Reads under this object's monitor so each caller sees the latest status set by another
     * thread.
     */
    public Status status()
    {
        synchronized (this)
        {
            return currentStatus;
        }
    }

    /**
     * Package-private: only classes in this package can change the status.
     */
    void setStatus(Status status)
    {
        synchronized (this)
        {
            currentStatus = status;
        }
    }

}
