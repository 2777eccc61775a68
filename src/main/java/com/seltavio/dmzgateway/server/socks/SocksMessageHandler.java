package com.seltavio.dmzgateway.server.socks;

/**
 * 
 * <code>SocksMessageHandler</code> provides an interface that must be implemented by classes interested in
 * receiving SOCKS messaging notifications.
 *
 * @param <T> the type of handler
 *
 */
public interface SocksMessageHandler<T> {
    /**
     * Notifies the handler that the SOCKS client greeting has been received.
     *
     * @param handler the message handler
     * @param authenticationMethods the authentication methods indicated by the client
     */
    void clientGreetingReceived(T handler, Socks5AuthenicationMethod[] authenticationMethods);

    /**
     * Notifies the handler that the SOCKS connection request has been received.
     *
     * @param handler the handler
     * @param command the command
     * @param destinationAddress the destination address data
     */
    void connectionRequestReceived(T handler, SocksCommand command, SocksDestinationAddress destinationAddress);
}
