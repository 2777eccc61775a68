/*
 * Declares a channel to peer sites. It has setters for client-side addresses, access policy and
 * keep-alive interval, plus start and stop. It also answers queries for the active sites, site
 * count, listen address and site manager.
 */
package com.seltavio.dmzgateway.server;

import com.seltavio.common.net.NetworkAccessPolicy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collection;

public interface IPeerNotificationChannel {
    void setClientSideAddresses(Collection<InetAddress> clientSideAddresses);

    void setAccessPolicy(NetworkAccessPolicy accessPolicy);

    void setKeepAlivePingInterval(long keepAlivePingInterval);

    void start() throws IOException;

    void stop();

    Collection<Site> activeSites();

    int getSiteCount();

    InetSocketAddress listenAddress();

    SiteManager siteManager();
}
