package com.seltavio.dmzgateway.common.status;

/**
 * Registration side of site status events. SiteStatusChangeManager ignores duplicate
 * registrations.
 */
public interface SiteStatusChangeProducer {

    /**
     * Allows others to register interest in the status of sites.
     *
     * @param listener the listener interested in observing the status of sites.
     */
    void addSiteStatusChangeListener(final SiteStatusChangeListener listener);

    /**
     * Allows others to remove interest in the status of sites.
     *
     * @param listener the listener to remove
     */
    void removeSiteStatusChangeListener(final SiteStatusChangeListener listener);

}
