package com.seltavio.dmzgateway.common.status;

import com.seltavio.dmzgateway.common.profile.Profile;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Represents the state of a profile's sites.
 */
public class ProfileSiteStatus implements Iterable<SiteStatus> {

    /**
     * The profile object.
     */
    private final Profile profile;

    /**
     * The SiteStatus collection.
     */
    private final Collection<SiteStatus> siteStatusCollection;

    /**
     * Creates a ProfileSiteStatus object.
     *
     * @param profile The profile object.
     */
    public ProfileSiteStatus(final Profile profile) {
        this.profile = profile;
        // Keeps insertion order, allows duplicates and is not synchronized.
        this.siteStatusCollection = new LinkedList<SiteStatus>();
    }

    /**
     * Returns the profile object.
     *
     * @return The profile object.
     */
    public Profile profile() {
        return this.profile;
    }

    /**
     * Adds a SiteStatus object.
     *
     * @param site The SiteStatus object.
     */
    public void addSiteStatusEntry(final SiteStatus site) {
        this.siteStatusCollection.add(site);
    }

    /**
     * Returns an iterator for this object.
     *
     * @return An {@link Iterator}.
     */
    public Iterator<SiteStatus> iterator() {
        // Iterates the live collection, so removing through the iterator changes this object.
        return this.siteStatusCollection.iterator();
    }

    /**
     * Returns the site status collection.
     * @return a collection.
     */
    public Collection<SiteStatus> siteStatusCollection() {
    	// Returns the live collection, not a copy.
    	return this.siteStatusCollection;
    }
}
