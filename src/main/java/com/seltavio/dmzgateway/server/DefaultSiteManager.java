/*
 * Tracks the running sites and the profile their status is reported under, and turns site events
 * into status events. Each site's SiteStatusNotifier fires added, changed and removed events built
 * from the current profile; on stop it also drops the site from the list. Reads of the list return
 * copies taken under the list's monitor, so callers can iterate while sites register or stop.
 * setProfile re-announces every site under the new profile.
 */
package com.seltavio.dmzgateway.server;

import com.seltavio.dmzgateway.common.profile.Profile;
import com.seltavio.dmzgateway.common.status.ChannelStatusChangeNotifier;
import com.seltavio.dmzgateway.common.status.SiteStatus;
import com.seltavio.dmzgateway.common.status.SiteStatusChangeManager;
import com.seltavio.dmzgateway.common.status.SiteStatusChangeNotifier;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSiteManager implements SiteManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultSiteManager.class);

    /**
     * Guarded by this object's monitor; it is read through profile() and replaced only in
     * setProfile.
     */
    private Profile profile;

    private final SiteStatusChangeManager siteStatusChangeManager;

    private final ChannelStatusChangeNotifier channelStatusChangeNotifier;

    private final InetSocketAddress pncListenAddress;

    /**
     * Guarded by its own monitor; sites() copies it, so no caller iterates the live list.
     */
    private final List<Site> siteList = new LinkedList<>();

    DefaultSiteManager(Profile profile, InetSocketAddress pncListenAddress,
                       SiteStatusChangeManager siteStatusChangeManager,
                       ChannelStatusChangeNotifier channelStatusChangeNotifier) {
        this.profile = profile;
        this.pncListenAddress = pncListenAddress;
        this.siteStatusChangeManager = siteStatusChangeManager;
        this.channelStatusChangeNotifier = channelStatusChangeNotifier;
    }

    public SiteStatusChangeNotifier getNotifier(Site site) {
        return new SiteStatusNotifier(site);
    }

    public void stopAllSites() {
        // Iterates a snapshot without holding siteList, so removeSite, called by a stopping site,
        // can change the list while sites are stopping.
        for (Site site : sites()) {
            LOGGER.info("Stopping site \"" + site.name() + "\"...");
            site.stop();
        }
    }

    @Override
    public Iterator<Site> iterator() {
        // Iterates a copy, so sites that stop or register during the loop do not affect it.
        return sites().iterator();
    }

    public int siteCount() {
        synchronized (siteList) {
            return siteList.size();
        }
    }

    public void setKeepAlivePingInterval(long interval) {
        synchronized (siteList) {
            // The list lock is held while each site is called, so registerSite and removeSite wait
            // until every site has the new interval.
            for (Site site : siteList) {
                site.setPingInterval(interval);
            }
        }
    }

    public void setClientSideAddresses(Collection<InetAddress> addresses) {
        synchronized (siteList) {
            for (Site site : siteList) {
                site.setListenIPs(addresses);
            }
        }
    }

    public void registerSite(Site site) {
        synchronized (siteList) {
            siteList.add(site);
        }
        // Fired outside siteList, as emitStopNotification does: a console fetching site status
        // holds its client's lock while it takes siteList, and the notification takes the client's.
        this.channelStatusChangeNotifier.emitChangeNotification();
    }

    public Collection<Site> sites() {
        synchronized (siteList) {
            // The copy is taken under the lock and returned after the lock is released, so later
            // changes to siteList never appear in it.
            return new LinkedList<>(siteList);
        }
    }

    public void setProfile(Profile profile) {
        // CHECKSTYLE_BRANCH: 3
        synchronized (this) {
            // Do this before swapping profiles so that the old profile is used for the removal and the new for
            // the add.
            synchronized (siteList) {
                // Locks are taken in the order this, then siteList. Example: with sites A and B,
                // the events run removed A, added A, removed B, added B.
                for (Site site : siteList) {
                    siteStatusChangeManager.fireSiteRemovedEvent(createStatus(this.profile, site));
                    siteStatusChangeManager.fireSiteAddedEvent(createStatus(profile, site));
                }
            }

            // Swap the profiles
            this.profile = profile;
        }
    }

    protected void removeSite(Site site) {
        synchronized (siteList) {
            siteList.remove(site);
        }
    }

    protected SiteStatus createStatus(Profile profile, Site site) {
        // Combines the given profile with the site's name, host name, server IP, server type and
        // listener states, and with this manager's pncListenAddress.
        return new SiteStatus(profile, site.name(), site.serverHostName(), pncListenAddress,
                site.serverAddress().getAddress(),
                site.serverType(), site.getListenerStates());
    }

    protected SiteStatus createStatus(Site site) {
        // Reads the profile through profile(), so a status built while setProfile runs waits for
        // the swap and then uses the new profile.
        return createStatus(profile(), site);
    }

    protected Profile profile() {
        synchronized (this) {
            return profile;
        }
    }

    private class SiteStatusNotifier implements SiteStatusChangeNotifier {

        private final Site site;

        /**
         * getNotifier creates a new notifier on each call; the notifier holds its site and builds
         * each event's status at the moment the event fires.
         */
        public SiteStatusNotifier(Site site) {
            this.site = site;
        }

        public void emitChangeNotification() {
            siteStatusChangeManager.fireSiteStatusChangeEvent(createStatus(site));
        }

        public void emitStartNotification() {
            siteStatusChangeManager.fireSiteAddedEvent(createStatus(site));
        }

        public void emitStopNotification() {
            // The site leaves the list before the events fire, so any call to sites() or
            // siteCount() made during them already excludes it.
            removeSite(site);
            siteStatusChangeManager.fireSiteRemovedEvent(createStatus(site));
            channelStatusChangeNotifier.emitChangeNotification();
        }
    }

}
