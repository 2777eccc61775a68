package com.seltavio.dmzgateway.common.status;

/**
 * SiteStatusChangeManager calls these while holding its listener-list lock. Implementations should
 * return quickly and not register or remove listeners from inside a callback.
 */
public interface SiteStatusChangeListener {

    /**
     * Notifies interested listeners of status changes to listener states related to a particular site id.
     *
     * @param statusObject    The status object.
     */
    void siteStatusChanged(final SiteStatus statusObject);

    /**
     * Notifies listeners of new sites.
     *
     * @param statusObject the site status object.
     */
    void siteAdded(final SiteStatus statusObject);

    /**
     * Notifies listeners of removed sites.
     *
     * @param statusObject the status object.
     */
    void siteRemoved(final SiteStatus statusObject);

}
