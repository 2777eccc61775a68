package com.seltavio.dmzgateway.server;

import com.seltavio.dmzgateway.common.profile.Profile;
import com.seltavio.dmzgateway.common.status.SiteStatusChangeNotifierFactory;

import java.net.InetAddress;
import java.util.Collection;

/**
 * This interface defines behavior for a class which manages a collection of Sites.
 */

public interface SiteManager extends SiteStatusChangeNotifierFactory, Iterable<Site> {
    /**
     * Registers a site with the Gateway Server.
     *
     * @param site The site to register.
     */
    void registerSite(Site site);

    /**
     * Stop all sites.
     */
    void stopAllSites();

    /**
     * Counts all site currently managed.
     *
     * @return Count of all site currently managed.
     */
    public int siteCount();

    /**
     * Sets the keep alive ping interval.
     *
     * @param keepAlivePingIntervalSeconds new keep alive ping interval in seconds
     */
    void setKeepAlivePingInterval(long keepAlivePingIntervalSeconds);

    /**
     * Sets the list of IPAddresses which list of client side InetAddress.
     *
     * @param clientSideAddresses list of client side InetAddress
     */
    void setClientSideAddresses(Collection<InetAddress> clientSideAddresses);

    /**
     * Returns a collection of the sites currently managed in this site manager.
     *
     * @return a collection of the sites managed
     */
    Collection<Site> sites();

    /**
     * Sets the associated profile object for this site manager.
     *
     * @param profile the profile to associate
     */
    void setProfile(Profile profile);
}
